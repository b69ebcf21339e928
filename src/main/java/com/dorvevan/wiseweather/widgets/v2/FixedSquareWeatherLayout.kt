/*
 * Draws a Glance home-screen weather widget that picks one of two layouts from its current size: a
 * one-row strip for short, wide sizes, otherwise a stacked column. The two public entry points
 * read the widget size, screen density and unit preferences, build display strings from a weather
 * snapshot or from loading placeholders, and choose a tier with resolveSquareLayoutTier. A
 * remembered resolver then turns size and text into a dimension set, and a content composable
 * renders that set. The column resolver scales every measure by height against a 110dp reference,
 * then shrinks it all again if the estimated stack would overflow. The strip resolver sizes from
 * fractions of height and uses width to decide which secondary texts appear.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.WidgetUnitPrefsLoader
import com.dorvevan.wiseweather.displayCurrentTemp
import com.dorvevan.wiseweather.formatWindDisplay

/**
 * Heights at or below this many dp may use the strip, but only if width and aspect also qualify in
 * resolveSquareLayoutTier.
 */
private const val SQUARE_STRIP_MAX_HEIGHT_DP = 58f
/**
 * In the column layout the wind line is fitted and shown only when the height reaches this many
 * dp.
 */
private const val SQUARE_WIND_MIN_HEIGHT_DP = 84f
/**
 * Reference height for the column scale, where height / SQUARE_REF_DP equals 1; for example, 55dp
 * gives 0.5 before bounding.
 */
private const val SQUARE_REF_DP = 110f

/**
 * Strip needs all three conditions: height ≤ 58, width ≥ 56 and width/height ≥ 1.15. For example,
 * 120×50 gives aspect 2.4 and a Strip, while 60×58 gives about 1.03 and a Column. The height floor
 * of 1 keeps the division away from zero.
 */
private fun resolveSquareLayoutTier(width: Float, height: Float): SquareLayoutTier {
    val aspect = width / height.coerceAtLeast(1f)
    return if (height <= SQUARE_STRIP_MAX_HEIGHT_DP && width >= 56f && aspect >= 1.15f) {
        SquareLayoutTier.Strip
    } else {
        SquareLayoutTier.Column
    }
}

/**
 * Column scale is height/110 passed to WidgetDimens.clamp with 0.35 and 1.15; for example, 88dp
 * gives 0.8, and every column measure below is multiplied by it.
 */
private fun squareVerticalScale(height: Float): Float =
    WidgetDimens.clamp(height / SQUARE_REF_DP, 0.35f, 1.15f)

// Keeps only the part before the first comma, falling back to the whole trimmed name.
private fun squareWidgetLocationLabel(raw: String): String {
    val trimmed = raw.trim()
    // Example: " Paris, France " gives "Paris". ", France" has an empty head, so the whole trimmed
    // ", France" is kept.
    val head = trimmed.substringBefore(',').trim()
    return if (head.isNotEmpty()) head else trimmed
}

/**
 * Works in two passes. The first derives every spacing from the height scale and fits each text
 * into a width slot taken from the widget width. The second estimates the stacked height, and if
 * that exceeds the real height, multiplies every value by one shrink factor and bounds each value
 * again.
 */
private fun resolveSquareColumnDimens(
    width: Float,
    height: Float,
    density: Float,
    city: String,
    condition: String,
    windText: String,
    tempText: String,
    tempUnitText: String
): ResolvedSquareDimens {
    // Flooring both sizes at 1 keeps the scale and the ratio h / estimatedContentHeight finite for
    // zero or negative sizes.
    val w = width.coerceAtLeast(1f)
    val h = height.coerceAtLeast(1f)
    val scale = squareVerticalScale(h)
    val padH = WidgetDimens.clamp(scale * 8f, 3f, 12f)
    val padRight = WidgetDimens.clamp(scale * 10f, 3f, 12f)
    val padTop = WidgetDimens.clamp(scale * 8f, 2f, 12f)
    val padBottom = WidgetDimens.clamp(scale * 8f, 2f, 12f)
    val pinSize = WidgetDimens.clamp(scale * 6f, 2f, 8f)
    val titleHeight = WidgetDimens.clamp(scale * 14f, 10f, 17f)
    val gapAfterCity = WidgetDimens.clamp(scale * 5f, 2f, 7f)
    val iconHeight = WidgetDimens.clamp(scale * 44f, 22f, 72f)
    val gapAfterIcon = WidgetDimens.clamp(scale * 5f, 2f, 8f)
    val locationToTempGap = WidgetDimens.clamp(scale * 3f, 0f, 6f)
    val tempToConditionGap = WidgetDimens.clamp(scale * 3f, 0f, 5f)
    val conditionToWindGap = WidgetDimens.clamp(scale * 2f, 0f, 5f)

    val tempUnitTopPad = WidgetDimens.clamp(scale * 4f, 1f, 7f)
    // contentWidth can go negative on very narrow sizes; each slot width below is floored (12 or
    // 16) so the fitting calls always get a positive width.
    val contentWidth = w - padH - padRight
    // Subtracts the pin, two titleHeight squares, gapAfterCity and 2dp. At width 110 and scale 1:
    // padH 8, padRight 10, contentWidth 92, then 92 − 6 − 14 − 5 − 14 − 2 = 51dp for the city.
    val cityColumnWidth =
        (contentWidth - pinSize - titleHeight - gapAfterCity - titleHeight - 2f).coerceAtLeast(12f)
    val cityFontSize = WidgetTextFit.largestSpFittingWidth(
        text = city,
        maxWidthDp = cityColumnWidth,
        density = density,
        startSp = WidgetDimens.clamp(scale * 14f, 9f, 22f),
        minSp = 9f,
        bold = true
    )
    // Space beside the icon for the temperature; at width 110 and scale 1 this is 92 − 44 − 5 =
    // 43dp.
    val iconSlotWidth =
        (contentWidth - iconHeight - gapAfterIcon).coerceAtLeast(16f)
    // The number is fitted to the slot minus the unit's width at its starting size. The unit is
    // then fitted to whatever the chosen number leaves, so tempFontSize must be computed first.
    val tempFontSize = WidgetTextFit.largestSpFittingWidth(
        text = tempText,
        maxWidthDp = iconSlotWidth - WidgetTextFit.textWidthDp(
            "°$tempUnitText",
            WidgetDimens.clamp(scale * 14f, 9f, 20f),
            density
        ),
        density = density,
        startSp = WidgetDimens.clamp(scale * 36f, 18f, 56f),
        minSp = 18f,
        bold = false
    )
    val tempUnitFontSize = WidgetTextFit.largestSpFittingWidth(
        text = "°$tempUnitText",
        maxWidthDp = iconSlotWidth - WidgetTextFit.textWidthDp(
            tempText,
            tempFontSize,
            density
        ),
        density = density,
        startSp = WidgetDimens.clamp(scale * 14f, 9f, 20f),
        minSp = 9f,
        bold = false
    )
    // Condition and wind share this block width, the content width minus the pin, floored at 12.
    val textBlockWidth = (contentWidth - pinSize).coerceAtLeast(12f)
    val conditionFontSize = WidgetTextFit.largestSpFittingWidth(
        text = condition,
        maxWidthDp = textBlockWidth,
        density = density,
        startSp = WidgetDimens.clamp(scale * 13f, 8f, 22f),
        minSp = 8f,
        bold = false
    )
    // Below 84dp no wind fitting happens. windFontSize still gets the starting size so the
    // dimension set is complete, but showWind hides the line.
    val showWind = h >= SQUARE_WIND_MIN_HEIGHT_DP
    val windFontSize = if (showWind) {
        WidgetTextFit.largestSpFittingWidth(
            text = windText,
            maxWidthDp = textBlockWidth,
            density = density,
            startSp = WidgetDimens.clamp(scale * 12f, 8f, 20f),
            minSp = 8f,
            bold = false
        )
    } else {
        WidgetDimens.clamp(scale * 12f, 8f, 20f)
    }

    // Adds the rows in stack order: both paddings, the taller of the title box and the bold city
    // line, gap, icon row, gap, condition line, and the wind line plus its gap when shown.
    val estimatedContentHeight =
        padTop + padBottom +
            kotlin.math.max(
                titleHeight,
                WidgetTextFit.lineHeightDp(cityFontSize, density, true)
            ) + locationToTempGap +
            iconHeight + tempToConditionGap +
            WidgetTextFit.lineHeightDp(conditionFontSize, density) +
            if (showWind) WidgetTextFit.lineHeightDp(windFontSize, density) + conditionToWindGap else 0f
    // Only shrinks, never enlarges: an estimate of 120 for h 96 gives 0.8, and the factor is
    // bounded to 0.35–1.
    val contentFillScale = if (estimatedContentHeight > h) {
        WidgetDimens.clamp(h / estimatedContentHeight, 0.35f, 1f)
    } else {
        1f
    }

    // The arguments are positional, so their order must match the ResolvedSquareDimens
    // constructor. The floors here are lower than in the first pass (icon 22 → 18, temperature 18
    // → 16), so shrinking can go below the first-pass minimums.
    return ResolvedSquareDimens(
        scaledDp(contentFillScale, padH, 2f, 12f),
        scaledDp(contentFillScale, padRight, 2f, 12f),
        scaledDp(contentFillScale, padTop, 1f, 12f),
        scaledDp(contentFillScale, padBottom, 1f, 12f),
        scaledDp(contentFillScale, pinSize, 1f, 8f),
        scaledDp(contentFillScale, titleHeight, 9f, 17f),
        scaledDp(contentFillScale, gapAfterCity, 1f, 7f),
        scaledDp(contentFillScale, iconHeight, 18f, 72f),
        scaledDp(contentFillScale, gapAfterIcon, 1f, 8f),
        scaledSp(contentFillScale, cityFontSize, 8f, 22f),
        scaledSp(contentFillScale, tempFontSize, 16f, 56f),
        scaledSp(contentFillScale, tempUnitFontSize, 8f, 20f),
        scaledDp(contentFillScale, tempUnitTopPad, 0f, 7f),
        scaledSp(contentFillScale, conditionFontSize, 8f, 22f),
        scaledSp(contentFillScale, windFontSize, 8f, 20f),
        scaledDp(contentFillScale, locationToTempGap, 0f, 6f),
        scaledDp(contentFillScale, tempToConditionGap, 0f, 5f),
        scaledDp(contentFillScale, conditionToWindGap, 0f, 5f),
        showWind
    )
}

/**
 * Multiplies a measure by the shrink factor and bounds it before converting to dp; scaledSp below
 * does the same for text sizes.
 */
private fun scaledDp(scale: Float, value: Float, min: Float, max: Float): Dp =
    WidgetDimens.clamp(value * scale, min, max).dp

private fun scaledSp(scale: Float, value: Float, min: Float, max: Float): TextUnit =
    WidgetDimens.clamp(value * scale, min, max).sp

/**
 * Strip sizes come straight from fractions of height with no overflow pass. Width only decides how
 * the location and temperature slots split and which of condition and wind appear.
 */
private fun resolveSquareStripDimens(
    width: Float,
    height: Float,
    density: Float,
    city: String,
    condition: String,
    windText: String,
    tempText: String,
    tempUnitText: String
): ResolvedSquareStripDimens {
    val w = width.coerceAtLeast(1f)
    val h = height.coerceAtLeast(1f)
    // verticalPad becomes padHorizontal in the result and is counted twice in both slot widths,
    // once per side.
    val verticalPad = WidgetDimens.clamp(h * 0.12f, 4f, 10f)
    val iconSp = WidgetDimens.clamp(h * 0.34f, 11f, 16f)
    val rowGap = WidgetDimens.clamp(h * 0.08f, 3f, 6f)
    val iconBox = WidgetDimens.clamp(h * 0.72f, 22f, 36f)
    val gapAfterIcon = WidgetDimens.clamp(h * 0.08f, 3f, 6f)
    val gapAfterTemp = WidgetDimens.clamp(h * 0.04f, 1f, 3f)
    val gapIconToContent = WidgetDimens.clamp(h * 0.08f, 3f, 8f)
    val gapTextToTitle = WidgetDimens.clamp(h * 0.08f, 3f, 8f)

    // At h 40 and w 160: pad 4.8, iconSp 13.6, rowGap 3.2, iconBox 28.8, the other gaps 3.2. That
    // gives 160 − (28.8 + 3.2 + 13.6 + 3.2 + 9.6) − 13.6 − 3.2 = 84.8dp for the location.
    val locationSlotWidth =
        (w - (iconBox + gapAfterIcon + iconSp + gapIconToContent + (2f * verticalPad)) - iconSp - rowGap)
            .coerceAtLeast(12f)
    val locationFontSize = WidgetTextFit.largestSpFittingWidth(
        text = city,
        maxWidthDp = locationSlotWidth,
        density = density,
        startSp = WidgetDimens.clamp(h * 0.34f, 10f, 16f),
        minSp = 9f,
        bold = true
    )
    // The temperature gets what remains after the location slot, floored at 24. With the same
    // numbers: 160 − 84.8 − 13.6 − 3.2 − 16.8 − 9.6 − 3.2 = 28.8dp.
    val temperatureSlotWidth =
        (
            w - locationSlotWidth - iconSp - rowGap - (iconSp + gapIconToContent) - (2f * verticalPad) -
                gapTextToTitle
                ).coerceAtLeast(24f)
    // The number is fitted bold into the slot minus the unit's width at its starting size.
    val tempFontSize = WidgetTextFit.largestSpFittingWidth(
        text = tempText,
        maxWidthDp = temperatureSlotWidth -
            WidgetTextFit.textWidthDp(
                tempUnitText,
                WidgetDimens.clamp(h * 0.24f, 9f, 13f),
                density
            ),
        density = density,
        startSp = WidgetDimens.clamp(h * 0.5f, 18f, 30f),
        minSp = 16f,
        bold = true
    )
    // The unit is fitted into what the bold number leaves, measured bold to match how tempFontSize
    // was chosen.
    val tempUnitFontSize = WidgetTextFit.largestSpFittingWidth(
        text = tempUnitText,
        maxWidthDp = temperatureSlotWidth -
            WidgetTextFit.textWidthDp(tempText, tempFontSize, density, bold = true),
        density = density,
        startSp = WidgetDimens.clamp(h * 0.24f, 9f, 13f),
        minSp = 9f,
        bold = false
    )
    // The condition appears from 148dp and the wind from 196dp; a hidden text gets a fixed 10sp
    // that is never rendered.
    val showSecondary = w >= 148f
    val showTertiary = w >= 196f
    val secondarySp = if (showSecondary) {
        WidgetTextFit.largestSpFittingWidth(
            text = condition,
            maxWidthDp = locationSlotWidth,
            density = density,
            startSp = WidgetDimens.clamp(h * 0.28f, 9f, 13f),
            minSp = 8f,
            bold = false
        )
    } else {
        10f
    }
    val tertiarySp = if (showTertiary) {
        WidgetTextFit.largestSpFittingWidth(
            text = windText,
            // The wind shares the temperature's slot, as the condition shares the location's.
            maxWidthDp = temperatureSlotWidth,
            density = density,
            startSp = WidgetDimens.clamp(h * 0.26f, 8f, 12f),
            minSp = 8f,
            bold = false
        )
    } else {
        10f
    }

    // Named arguments map the local names onto the result fields, for example gapTextToTitle to
    // clusterGap and gapIconToContent to beforeRefresh.
    return ResolvedSquareStripDimens(
        padHorizontal = verticalPad.dp,
        pin = iconSp.dp,
        pinGap = rowGap.dp,
        iconSize = iconBox.dp,
        iconToTemp = gapAfterIcon.dp,
        tempToUnit = gapAfterTemp.dp,
        locationSp = locationFontSize.sp,
        tempSp = tempFontSize.sp,
        unitSp = tempUnitFontSize.sp,
        conditionSp = secondarySp.sp,
        windSp = tertiarySp.sp,
        clusterGap = gapTextToTitle.dp,
        beforeRefresh = gapIconToContent.dp,
        showCondition = showSecondary,
        showWind = showTertiary
    )
}

/**
 * Keys cover every input, so text measuring reruns only when the size, density or any displayed
 * string changes.
 */
@Composable
private fun rememberResolvedSquareDimens(
    width: Float,
    height: Float,
    density: Float,
    city: String,
    condition: String,
    windText: String,
    tempText: String,
    tempUnitText: String
): ResolvedSquareDimens {
    return remember(width, height, density, city, condition, windText, tempText, tempUnitText) {
        resolveSquareColumnDimens(width, height, density, city, condition, windText, tempText, tempUnitText)
    }
}

/**
 * Memoizes the strip resolver with the same keys as the column one.
 */
@Composable
private fun rememberResolvedSquareStripDimens(
    width: Float,
    height: Float,
    density: Float,
    city: String,
    condition: String,
    windText: String,
    tempText: String,
    tempUnitText: String
): ResolvedSquareStripDimens {
    return remember(width, height, density, city, condition, windText, tempText, tempUnitText) {
        resolveSquareStripDimens(width, height, density, city, condition, windText, tempText, tempUnitText)
    }
}

/**
 * Two full-width layers share one Box. The left row opens the app and has end padding of pin + pin
 * gap + 2dp, which keeps its content clear of the refresh icon that the second layer aligns to
 * CenterEnd.
 */
@Composable
private fun SquareHeaderRow(
    d: ResolvedSquareDimens,
    city: String,
    openAppAction: Action,
    refreshAction: Action
) {
    Box(modifier = GlanceModifier.fillMaxWidth()) {
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .clickable(openAppAction)
                .padding(
                    start = d.textPadStart,
                    end = d.locationPin + d.locationPinGap + 2.dp
                ),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The header lambda is invoked with the Row's scope as receiver.
            FixedSquareWeatherSquareHeaderRowLambda(d = d, city = city).invoke(this)
        }
        Box(
            modifier = GlanceModifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The refresh icon composable is built, then invoked inside the end-aligned layer.
            SquareHeaderRefreshIcon(dimens = d, refreshAction = refreshAction)()
        }
    }
}

/**
 * Stacks from the top-left: header, gap, icon-and-temperature row, gap, condition, and optionally
 * the wind line. Every row below the header also opens the app on click.
 */
@Composable
private fun FixedSquareWeatherColumnContent(
    dimens: ResolvedSquareDimens,
    iconRes: Int,
    iconContentDescription: String,
    city: String,
    tempText: String,
    tempUnitText: String,
    condition: String,
    windText: String,
    openAppAction: Action,
    refreshAction: Action
) {
    Column(
        modifier = GlanceModifier.fillMaxSize(),
        verticalAlignment = Alignment.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SquareHeaderRow(
            d = dimens,
            city = city,
            openAppAction = openAppAction,
            refreshAction = refreshAction
        )

        Spacer(GlanceModifier.height(dimens.locationToTempGap))

        Row(
            modifier = GlanceModifier.clickable(openAppAction),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            FixedSquareWeatherColumnContentIconLambda(
                iconResId = iconRes,
                iconDescription = iconContentDescription,
                d = dimens,
                tempText = tempText,
                tempUnit = tempUnitText
            ).invoke(this)
        }

        Spacer(GlanceModifier.height(dimens.tempToConditionGap))

        // A single line keeps the condition inside the width its font size was fitted to.
        Text(
            text = condition,
            modifier = GlanceModifier
                .padding(start = dimens.textPadStart)
                .clickable(openAppAction),
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = 0.92f)),
                fontSize = dimens.conditionSp,
                fontWeight = FontWeight.Medium
            ),
            maxLines = 1
        )

        // Follows the resolver's height test, so below 84dp both the gap and the wind text are
        // left out.
        if (dimens.showWind) {
            Spacer(GlanceModifier.height(dimens.conditionToWindGap))

            Text(
                text = windText,
                modifier = GlanceModifier
                    .padding(start = dimens.textPadStart)
                    .clickable(openAppAction),
                style = TextStyle(
                    color = ColorProvider(Color.White.copy(alpha = 0.9f)),
                    fontSize = dimens.windSp,
                    fontWeight = FontWeight.Medium
                ),
                maxLines = 1
            )
        }
    }
}

/**
 * The whole strip box carries the background and the open-app click; the row content, including
 * refresh, comes from the strip lambda.
 */
@Composable
private fun FixedSquareWeatherStripContent(
    d: ResolvedSquareStripDimens,
    background: ColorProvider,
    iconRes: Int,
    iconContentDescription: String,
    city: String,
    tempText: String,
    tempUnitText: String,
    condition: String,
    windText: String,
    openAppAction: Action,
    refreshAction: Action
) {
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(background)
            .clickable(openAppAction),
        contentAlignment = Alignment.CenterStart
    ) {
        // Horizontal padding uses the resolver's padHorizontal, matching the two pads the slot
        // widths subtracted.
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(horizontal = d.padHorizontal),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            FixedSquareWeatherStripContentRowLambda(
                d = d,
                iconResId = iconRes,
                iconDescription = iconContentDescription,
                tempText = tempText,
                tempUnitLabel = tempUnitText,
                windLabel = windText,
                refreshAction = refreshAction,
                city = city,
                condition = condition
            ).invoke(this)
        }
    }
}

/**
 * Live-data entry point: it derives every string once and passes the same values to both the
 * resolver and the renderer, so measured sizes match the rendered text.
 */
@Composable
fun FixedSquareWeatherWidgetContent(
    context: Context,
    snapshot: AdaptiveWeatherSnapshot,
    openAppAction: Action,
    refreshAction: Action
) {
    // LocalSize gives the current widget size in dp; .value yields the raw floats the resolvers
    // expect.
    val width = LocalSize.current.width.value
    val height = LocalSize.current.height.value
    // Screen density lets the text fitting helpers convert between dp widths and sp sizes.
    val density = context.resources.displayMetrics.density
    val weatherData = snapshot.weatherData
    val prefs = WidgetUnitPrefsLoader.load(context)
    // The day/night flag drives both the background and the icon variant.
    val isDaytime = resolveWidgetIsDaytime(weatherData)
    val background = resolveWidgetBackground(
        backgroundStyle = snapshot.backgroundStyle,
        isDaytime = isDaytime,
        icon = weatherData.current.icon,
        condition = weatherData.current.condition
    )
    val iconSpec = WeatherWidgetIconRegistry.resolve(weatherData.current.icon, isDaytime)
    val city = squareWidgetLocationLabel(weatherData.location.name)
    val temp = displayCurrentTemp(weatherData, prefs)
    val tempUnit = prefs.temperatureUnitLetter()
    // The strip receives the combined "°X". The column path receives the bare letter because its
    // resolver adds the degree sign itself.
    val tempUnitText = "°$tempUnit"
    // A blank condition shows an em dash, so the fitted line always has text.
    val condition = weatherData.current.condition.ifBlank { "—" }
    val wind = formatWindDisplay(
        speedMph = weatherData.current.windSpeed,
        direction = weatherData.current.windDirection,
        prefs = prefs,
        gustMph = weatherData.current.windGust
    )

    // The tier picks both the resolver and the renderer; each branch passes identical strings to
    // both.
    when (resolveSquareLayoutTier(width, height)) {
        SquareLayoutTier.Strip -> {
            val d = rememberResolvedSquareStripDimens(
                width = width,
                height = height,
                density = density,
                city = city,
                condition = condition,
                windText = wind,
                tempText = temp.toString(),
                tempUnitText = tempUnitText
            )
            FixedSquareWeatherStripContent(
                d = d,
                background = background,
                iconRes = iconSpec.drawableResId,
                iconContentDescription = iconSpec.contentDescription,
                city = city,
                tempText = temp.toString(),
                tempUnitText = tempUnitText,
                condition = condition,
                windText = wind,
                openAppAction = openAppAction,
                refreshAction = refreshAction
            )
        }

        SquareLayoutTier.Column -> {
            val d = rememberResolvedSquareDimens(
                width = width,
                height = height,
                density = density,
                city = city,
                condition = condition,
                windText = wind,
                tempText = temp.toString(),
                tempUnitText = tempUnit
            )
            // The column box paints the background and applies the resolved outer paddings around
            // the stacked content.
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(background)
                    .padding(
                        start = d.padStart,
                        top = d.padTop,
                        end = d.padEnd,
                        bottom = d.padBottom
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                FixedSquareWeatherColumnContent(
                    dimens = d,
                    iconRes = iconSpec.drawableResId,
                    iconContentDescription = iconSpec.contentDescription,
                    city = city,
                    tempText = temp.toString(),
                    tempUnitText = tempUnit,
                    condition = condition,
                    windText = wind,
                    openAppAction = openAppAction,
                    refreshAction = refreshAction
                )
            }
        }
    }
}

/**
 * Placeholder shown while data loads, using the same tiers and layouts with fixed texts: "--" for
 * the temperature, "Loading weather" for the condition, and "— " plus the wind unit label.
 */
@Composable
fun FixedSquareWeatherLoadingContent(
    context: Context,
    locationName: String?,
    openAppAction: Action,
    refreshAction: Action,
    backgroundStyle: String = "colored"
) {
    val width = LocalSize.current.width.value
    val height = LocalSize.current.height.value
    val density = context.resources.displayMetrics.density
    val prefs = WidgetUnitPrefsLoader.load(context)
    // A null name shows "Updating"; otherwise the same comma trimming as live data applies.
    val city = locationName?.let(::squareWidgetLocationLabel) ?: "Updating"
    val tempUnit = prefs.temperatureUnitLetter()
    val tempUnitText = "°$tempUnit"
    val wind = "— " + prefs.windUnitLabel()
    val tier = resolveSquareLayoutTier(width, height)

    // The background depends only on the style string, since there is no condition or time of day
    // yet.
    val background = resolveWidgetLoadingBackground(backgroundStyle)
    // A fixed daytime partly-cloudy icon fills the icon slot so the layout keeps its size while
    // loading.
    val iconSpec = WeatherWidgetIconRegistry.resolve("partly-cloudy", true)

    when (tier) {
        SquareLayoutTier.Strip -> {
            val d = rememberResolvedSquareStripDimens(
                width = width,
                height = height,
                density = density,
                city = city,
                condition = "Loading weather",
                windText = wind,
                tempText = "--",
                tempUnitText = tempUnitText
            )
            FixedSquareWeatherStripContent(
                d = d,
                background = background,
                iconRes = iconSpec.drawableResId,
                iconContentDescription = "Weather",
                city = city,
                tempText = "--",
                tempUnitText = tempUnitText,
                condition = "Loading weather",
                windText = wind,
                openAppAction = openAppAction,
                refreshAction = refreshAction
            )
        }

        SquareLayoutTier.Column -> {
            // As in the live path, the column resolver gets the bare unit letter, while the strip
            // branch above gets "°X".
            val d = rememberResolvedSquareDimens(
                width = width,
                height = height,
                density = density,
                city = city,
                condition = "Loading weather",
                windText = wind,
                tempText = "--",
                tempUnitText = tempUnit
            )
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(background)
                    .padding(
                        start = d.padStart,
                        top = d.padTop,
                        end = d.padEnd,
                        bottom = d.padBottom
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                FixedSquareWeatherColumnContent(
                    dimens = d,
                    iconRes = iconSpec.drawableResId,
                    iconContentDescription = "Weather",
                    city = city,
                    tempText = "--",
                    tempUnitText = tempUnit,
                    condition = "Loading weather",
                    windText = wind,
                    openAppAction = openAppAction,
                    refreshAction = refreshAction
                )
            }
        }
    }
}
