/*
 * Renders the Glance home-screen weather widget in several size-dependent layouts and provides the
 * pure helpers those layouts share. WeatherWidgetContent reads the current widget size from
 * LocalSize and chooses an empty, narrow, small, medium, large or upgrade view. Each data view
 * loads unit preferences, resolves day or night, prepares display temperatures, picks a background
 * through getConditionBasedColor and passes its sizes to a content builder; every view's root Box
 * is clickable with the action it receives. The helpers map condition text and icon codes to
 * colors and drawables through ordered keyword checks, so the order of those checks decides the
 * result. Other helpers format wind strings and decide whether an hour falls in daytime.
 */
package com.dorvevan.wiseweather

import android.content.ComponentName
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.widgets.v2.WeatherWidgetIconRegistry
import com.dorvevan.wiseweather.widgets.v2.resolveWidgetIsDaytime
import com.dorvevan.wiseweather.widgets.v2.widgetForecastTimeZone
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date

/**
 * Builds the action that WeatherWidgetContent passes to every view as its click target, so tapping
 * any layout starts MainActivity.
 */
fun createOpenAppAction(context: Context): Action {
    return actionStartActivity(ComponentName(context, MainActivity::class.java))
}

/**
 * Plain-text form of the same ordering WidgetHiLoRow draws. In evening mode the low comes first;
 * for example high 72 and low 55 give "L:55°  H:72°", otherwise "H:72°  L:55°", always with two
 * spaces between the parts.
 */
fun widgetHiLoSummaryText(
    highDisplay: Int,
    lowDisplay: Int,
    isEveningMode: Boolean
): String {
    return if (isEveningMode) {
        "L:$lowDisplay\u00B0  H:$highDisplay\u00B0"
    } else {
        "H:$highDisplay\u00B0  L:$lowDisplay\u00B0"
    }
}

/**
 * Draws the high and low as two separate Text nodes with a fixed-width Spacer between them. The
 * order of the two labels follows the same rule as widgetHiLoSummaryText, so the two stay
 * consistent.
 */
@Composable
fun WidgetHiLoRow(
    highDisplay: Int,
    lowDisplay: Int,
    isEveningMode: Boolean,
    hiLoFont: TextUnit,
    rowSpacer: Dp = 10.dp,
    modifier: GlanceModifier = GlanceModifier
) {
    // A single semi-transparent white is shared by both labels.
    val hiLoColor = ColorProvider(Color.White.copy(alpha = 0.9f))

    Row(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Evening mode puts the low first, on the assumption that the low is the next value of
        // interest.
        if (isEveningMode) {
            Text(
                text = "L:$lowDisplay\u00B0",
                style = TextStyle(
                    color = hiLoColor,
                    fontSize = hiLoFont,
                    fontWeight = FontWeight.Medium
                )
            )
            Spacer(modifier = GlanceModifier.width(rowSpacer))
            Text(
                text = "H:$highDisplay\u00B0",
                style = TextStyle(
                    color = hiLoColor,
                    fontSize = hiLoFont,
                    fontWeight = FontWeight.Medium
                )
            )
        } else {
            Text(
                text = "H:$highDisplay\u00B0",
                style = TextStyle(
                    color = hiLoColor,
                    fontSize = hiLoFont,
                    fontWeight = FontWeight.Medium
                )
            )
            Spacer(modifier = GlanceModifier.width(rowSpacer))
            Text(
                text = "L:$lowDisplay\u00B0",
                style = TextStyle(
                    color = hiLoColor,
                    fontSize = hiLoFont,
                    fontWeight = FontWeight.Medium
                )
            )
        }
    }
}

/**
 * Entry point that chooses a layout. A null data value always shows the empty view. When isSmall
 * is set, the small view is used whatever the size. Otherwise the measured size picks a layout,
 * and medium and large layouts are gated on the subscription state.
 */
@Composable
fun WeatherWidgetContent(
    context: Context,
    data: WidgetWeatherData?,
    widgetId: Int?,
    isSmall: Boolean = false,
    isTransparent: Boolean = false
) {
    val widgetSize = LocalSize.current
    // isWide is only used to derive isCompact. It needs both dimensions above their thresholds, so
    // a 250 x 150 dp widget is not wide because its height is at most 180.
    val isWide = widgetSize.width > 220.dp && widgetSize.height > 180.dp && !isSmall
    // A height of 95 dp or less counts as narrow whatever the width. The narrow check is done
    // before any width rule, so an 80 dp tall strip always gets the one-row layout.
    val isNarrow = widgetSize.height <= 95.dp
    // Anything that is not wide is compact. For example, 250 x 150 dp is compact even though it
    // takes the medium layout.
    val isCompact = isSmall || !isWide

    val openAppAction: Action = createOpenAppAction(context)

    if (data == null) {
        EmptyWidgetView(context, openAppAction)
    } else {
        if (isSmall) {
            SmallWidgetView(context, data, openAppAction, isTransparent, isCompact)
        } else {
            // Together with isNarrow, these three flags cover every non-narrow size exactly once:
            // width under 200 gives small, width at least 200 with height under 200 gives medium,
            // and both at least 200 gives large. The when below therefore always renders a view.
            val useSmall = widgetSize.width < 200.dp && !isNarrow
            val useMedium = widgetSize.width >= 200.dp &&
                widgetSize.height < 200.dp && !isNarrow
            val useLarge = widgetSize.width >= 200.dp && widgetSize.height >= 200.dp && !isNarrow
            // A missing subscription is treated as pro, so medium and large layouts render real
            // data unless the subscription says otherwise.
            val isPro = data.subscription?.isPro ?: true

            // Narrow is tested first, because the size flags all exclude narrow and the narrow
            // view is the only one that scales to short heights. In this branch isTransparent
            // reaches only the narrow and upgrade views. Small and medium are called with false.
            when {
                isNarrow -> NarrowWidgetView(context, data, openAppAction, isTransparent)
                useSmall -> SmallWidgetView(context, data, openAppAction, false, isCompact)
                useMedium && isPro ->
                    MediumWidgetView(context, data, openAppAction, false, isCompact)
                // A non-pro user at medium or large size sees an upgrade prompt labelled with the
                // size name in place of weather data.
                useMedium -> UpgradeWidgetView(context, "Medium", openAppAction, isTransparent)
                useLarge && isPro -> LargeWidgetView(context, data, openAppAction)
                useLarge -> UpgradeWidgetView(context, "Large", openAppAction, isTransparent)
            }
        }
    }
}

/**
 * Fixed-size layout with no LocalSize scaling: all fonts, spacings and the icon size below are
 * constants. The high and low come from data.displayTemps and pass through displayTempFromF with
 * the loaded unit preferences.
 */
@Composable
fun SmallWidgetView(
    context: Context,
    data: WidgetWeatherData,
    reconfigureAction: Action,
    isTransparent: Boolean = false,
    isCompact: Boolean = false
) {
    // Preferences are loaded again on each composition of this view rather than being passed in,
    // and the same happens in the other data views.
    val unitPreferences = WidgetUnitPrefsLoader.load(context)

    val isDaytime = resolveWidgetIsDaytime(data)
    val widgetCurrentTempDisplay = displayCurrentTemp(data, unitPreferences)
    val widgetHighDisplay = displayTempFromF(data.displayTemps.high, unitPreferences)
    val widgetLowDisplay = displayTempFromF(data.displayTemps.low, unitPreferences)
    // The transparent option replaces the condition-based background completely.
    val gradientColor = if (isTransparent) {
        ColorProvider(Color.Transparent)
    } else {
        getConditionBasedColor(isDaytime, data.current.icon, data.current.condition)
    }
    val textPadding = 10.dp
    val locationTextSize: TextUnit = 16.sp
    val iconSize: Dp = 60.dp
    val widgetTempTextSize: TextUnit = 46.sp
    val conditionFontSize: TextUnit = 13.sp
    val hiLoFontSize: TextUnit = 12.sp
    val locationSpacerHeight: Dp = 2.dp
    val hiLoSpacerHeight: Dp = 10.dp
    val iconTempSpacing: Dp = 4.dp
    // The start padding is 0 here while the other sides are 6 dp. Horizontal text inset comes from
    // textPaddingStart, which is handed to the column content.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(gradientColor)
            .padding(start = 0.dp, top = 6.dp, end = 6.dp, bottom = 6.dp)
            .clickable(reconfigureAction),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.Start
        ) {
            // The call returns a function that is applied with this Column's scope as receiver, so
            // the content can use column-scoped modifiers.
            SmallWidgetViewColumnContent(
                data = data,
                locationFont = locationTextSize,
                textPaddingStart = textPadding,
                tinySpacer = locationSpacerHeight,
                compact = isCompact,
                conditionFont = conditionFontSize,
                highDisplay = widgetHighDisplay,
                lowDisplay = widgetLowDisplay,
                hiLoFont = hiLoFontSize,
                rowSpacer = hiLoSpacerHeight,
                isDaytime = isDaytime,
                iconSize = iconSize,
                iconTempGap = iconTempSpacing,
                currentTemp = widgetCurrentTempDisplay,
                temperatureFont = widgetTempTextSize
            )(this)
        }
    }
}

/**
 * One-row layout for short widgets. Every size is derived from a single scale factor taken from
 * the current widget size, and each result is clamped so extreme sizes stay readable.
 */
@Composable
fun NarrowWidgetView(
    context: Context,
    data: WidgetWeatherData,
    reconfigureAction: Action,
    isTransparent: Boolean = false
) {
    val unitPreferences = WidgetUnitPrefsLoader.load(context)
    val isDaytime = resolveWidgetIsDaytime(data)
    val widgetCurrentTempDisplay = displayCurrentTemp(data, unitPreferences)
    val widgetHighDisplay = displayTempFromF(data.displayTemps.high, unitPreferences)
    val widgetLowDisplay = displayTempFromF(data.displayTemps.low, unitPreferences)
    val gradientColor = if (isTransparent) {
        ColorProvider(Color.Transparent)
    } else {
        getConditionBasedColor(isDaytime, data.current.icon, data.current.condition)
    }
    val widgetSize = LocalSize.current
    // Height is measured against 90 dp and width against 280 dp. Each ratio is clamped separately
    // before the smaller one is taken.
    val heightScale = (widgetSize.height.value / 90f).coerceIn(0.85f, 1.4f)
    val widthScale = (widgetSize.width.value / 280f).coerceIn(0.8f, 1.2f)
    // Using the smaller factor keeps content from overflowing the tighter dimension. For example,
    // 320 x 80 dp gives heightScale 0.889 and widthScale 1.143, so scale is 0.889.
    val scale = minOf(heightScale, widthScale)

    // Each base size is multiplied by the scale and then clamped again. With scale 0.889 the icon
    // is 34 × 0.889 ≈ 30.2 dp and the temperature is 32 × 0.889 ≈ 28.4 sp, both inside their
    // bounds.
    val horizontalPadding = (10f * scale).coerceIn(6f, 16f).dp
    val verticalPadding = (6f * scale).coerceIn(3f, 10f).dp
    val iconSize = (34f * scale).coerceIn(22f, 44f).dp
    val locationTextSize = (13f * scale).coerceIn(10f, 16f).sp
    val conditionTextSize = (11f * scale).coerceIn(9f, 13f).sp
    val tempTextSize = (32f * scale).coerceIn(22f, 40f).sp
    val hiLoFontSize = (11f * scale).coerceIn(9f, 13f).sp
    val iconTempSpacing = (8f * scale).coerceIn(4f, 12f).dp

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(gradientColor)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding)
            .clickable(reconfigureAction),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The builder's result is invoked with no arguments inside run. The scale is passed on
            // so the row content can size its own parts the same way.
            NarrowCurrentRowContent(
                data = data,
                isDaytime = isDaytime,
                iconSize = iconSize,
                gap = iconTempSpacing,
                currentTemp = widgetCurrentTempDisplay,
                tempFont = tempTextSize,
                locationFont = locationTextSize,
                conditionFont = conditionTextSize,
                highDisplay = widgetHighDisplay,
                lowDisplay = widgetLowDisplay,
                hiLoFont = hiLoFontSize,
                scale = scale
            ).run { invoke() }
        }
    }
}

/**
 * Shows current conditions with a feels-like value, where the feels-like comes from
 * data.current.feelsLike rather than the daily high and low. isCompact picks the smaller base
 * sizes, and only the temperature, icon and left column width are multiplied by the width scale.
 */
@Composable
fun MediumWidgetView(
    context: Context,
    data: WidgetWeatherData,
    reconfigureAction: Action,
    isTransparent: Boolean = false,
    isCompact: Boolean = false
) {
    val unitPreferences = WidgetUnitPrefsLoader.load(context)
    val isDaytime = resolveWidgetIsDaytime(data)
    val widgetCurrentTempDisplay = displayCurrentTemp(data, unitPreferences)
    val widgetFeelsLikeDisplay = displayTempFromF(data.current.feelsLike, unitPreferences)
    val gradientColor = if (isTransparent) {
        ColorProvider(Color.Transparent)
    } else {
        getConditionBasedColor(isDaytime, data.current.icon, data.current.condition)
    }
    val widgetSize = LocalSize.current
    // Width is measured against 320 dp and clamped to 0.7–1.3. A 250 dp widget gives 0.781, so a
    // compact temperature is 42 × 0.781 ≈ 32.8 sp.
    val scale = (widgetSize.width.value / 320f).coerceIn(0.7f, 1.3f)
    val padH = if (isCompact) 10f.dp else 12f.dp
    val padV = if (isCompact) 6.dp else 8.dp
    val locationTextSize = if (isCompact) 13.sp else 14.sp
    val hazardTextSize = if (isCompact) 9.sp else 10.sp
    val widgetTempTextSize = ((if (isCompact) 42f else 52f) * scale).sp
    val iconSize = ((if (isCompact) 42f else 52f) * scale).dp
    val conditionFontSize = if (isCompact) 12.sp else 13.sp
    // The left column width grows with the widget, from 170 or 190 dp at 320 dp width up to at
    // most 1.3 times that.
    val leftWidth = ((if (isCompact) 170f else 190f) * scale).dp
    val spacerHeight = if (isCompact) 2.dp else 4.dp

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(gradientColor)
            .padding(horizontal = padH, vertical = padV)
            .clickable(reconfigureAction)
    ) {
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The unit preferences object is passed down as well, so the content can format
            // further values itself.
            MediumWidgetContent(
                sectionSpacerHeight = spacerHeight,
                data = data,
                locationFontSize = locationTextSize,
                hazardFontSize = hazardTextSize,
                leftColumnWidth = leftWidth,
                conditionFontSize = conditionFontSize,
                feelsLikeDisplay = widgetFeelsLikeDisplay,
                unitPrefs = unitPreferences,
                isDaytime = isDaytime,
                iconSize = iconSize,
                currentTemp = widgetCurrentTempDisplay,
                tempFontSize = widgetTempTextSize
            ).run { invoke() }
        }
    }
}

/**
 * Large layout with no transparency or compact option: its background is always condition-based.
 * The padding and the body both use one width scale.
 */
@Composable
fun LargeWidgetView(
    context: Context,
    data: WidgetWeatherData,
    reconfigureAction: Action
) {
    val unitPreferences = WidgetUnitPrefsLoader.load(context)
    val isDaytime = resolveWidgetIsDaytime(data)
    val widgetCurrentTempDisplay = displayCurrentTemp(data, unitPreferences)
    val widgetHighDisplay = displayTempFromF(data.displayTemps.high, unitPreferences)
    val widgetLowDisplay = displayTempFromF(data.displayTemps.low, unitPreferences)
    val widgetSize = LocalSize.current
    // Width is measured against 250 dp and clamped to 0.75–1.1. At 300 dp the ratio of 1.2 is
    // capped at 1.1, giving 17.6 dp of padding.
    val scale = (widgetSize.width.value / 250f).coerceIn(0.75f, 1.1f)

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(getConditionBasedColor(isDaytime, data.current.icon, data.current.condition))
            .padding((16 * scale).dp)
            .clickable(reconfigureAction)
    ) {
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The body builder returns a function that is applied with this Column's scope as
            // receiver.
            LargeWidgetBodyLambda(
                data = data,
                widthScale = scale,
                highDisplay = widgetHighDisplay,
                lowDisplay = widgetLowDisplay,
                isDaytime = isDaytime,
                currentTemp = widgetCurrentTempDisplay,
                unitPrefs = unitPreferences
            )(this)
        }
    }
}

/**
 * Shown when WeatherWidgetContent has no data. It uses a fixed background and tapping it runs the
 * supplied action.
 */
@Composable
fun EmptyWidgetView(context: Context, reconfigureAction: Action) {
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ColorProvider(Color(0xFF191919)))
            .padding(16.dp)
            .clickable(reconfigureAction),
        contentAlignment = Alignment.Center
    ) {
        EmptyWidgetContent()
    }
}

/**
 * Placeholder while data loads. Without transparency it reuses the condition color function with a
 * fixed daytime "partly-cloudy" icon and an empty condition, which takes the partly branch of
 * getConditionBasedBackgroundColor.
 */
@Composable
internal fun LoadingWidgetView(openAppAction: Action, isTransparent: Boolean = false) {
    val gradientColor = if (isTransparent) {
        ColorProvider(Color.Transparent)
    } else {
        getConditionBasedColor(true, "partly-cloudy", "")
    }
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(gradientColor)
            .padding(16.dp)
            .clickable(openAppAction),
        contentAlignment = Alignment.Center
    ) {
        LoadingWidgetContent()
    }
}

/**
 * Fixed-background placeholder for a widget that has not been set up. Tapping it runs the supplied
 * action.
 */
@Composable
internal fun UnconfiguredWidgetView(openAppAction: Action) {
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ColorProvider(Color(0xFF191919)))
            .padding(16.dp)
            .clickable(openAppAction),
        contentAlignment = Alignment.Center
    ) {
        UnconfiguredWidgetContent()
    }
}

/**
 * The widgetSize parameter is a display label, such as "Medium" or "Large", and not a measurement.
 * It is handed to the column content along with this Column's scope.
 */
@Composable
fun UpgradeWidgetView(
    context: Context,
    widgetSize: String,
    reconfigureAction: Action,
    isTransparent: Boolean = false
) {
    val backgroundColor = if (isTransparent) {
        ColorProvider(Color.Transparent)
    } else {
        ColorProvider(Color(0xFF191919))
    }
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(backgroundColor)
            .padding(16.dp)
            .clickable(reconfigureAction),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            UpgradeWidgetViewColumnContent(widgetSize)(this)
        }
    }
}

/**
 * Two-way background choice that depends only on isDaytime, with no condition input.
 */
fun getGradientColor(isDaytime: Boolean): ColorProvider {
    return if (isDaytime) {
        ColorProvider(Color(0xFF2659B2)) // Blue background for day
    } else {
        ColorProvider(Color(0xFF191919)) // Dark background for night
    }
}

/**
 * Wraps the Color chosen by getConditionBasedBackgroundColor in a ColorProvider for Glance
 * backgrounds.
 */
fun getConditionBasedColor(
    isDaytime: Boolean,
    icon: String,
    condition: String
): ColorProvider {
    val bg = getConditionBasedBackgroundColor(isDaytime, icon, condition)
    return ColorProvider(bg)
}

/**
 * Checks run in a fixed order and the first match returns, so an earlier group wins when text
 * mentions several conditions. All matching is by substring on lowercased text, and each group
 * except tornado and hurricane has separate day and night colors. For example, "Snow Showers"
 * returns the snow color before any rain rule is reached.
 */
internal fun getConditionBasedBackgroundColor(
    isDaytime: Boolean,
    icon: String,
    condition: String
): Color {
    // Lowercasing both inputs makes every contains check below case-insensitive.
    val lowerIcon = icon.lowercase()
    val lowerCondition = condition.lowercase()

    // Precipitation with low visibility
    if (lowerCondition.contains("rain") || lowerCondition.contains("drizzle")) {
        // Only the condition text is checked in these first two groups; the icon plays no part.
        // Rain or drizzle without fog or mist falls through to the later checks.
        if (lowerCondition.contains("fog") || lowerCondition.contains("mist")) {
            return when {
                isDaytime -> Color(0.33f, 0.37f, 0.35f)
                else -> Color(0.15f, 0.17f, 0.16f)
            }
        }
    }

    // Thunderstorm with rain
    if (lowerCondition.contains("thunder") && lowerCondition.contains("rain")) {
        // Combined thunder-and-rain text gets its own colors ahead of the general thunder rule
        // below, so "Thunderstorms and Rain" never reaches that rule.
        return when {
            isDaytime -> Color(0.18f, 0.19f, 0.26f)
            else -> Color(0.1f, 0.11f, 0.16f)
        }
    }

    // 1. Severe Weather
    when {
        // Thunderstorms
        (lowerIcon.contains("thunder") || lowerCondition.contains("thunder") || lowerCondition.contains("t-storm")) -> {
            // Thunder without rain lands here, including a thunder icon paired with a condition
            // that never mentions thunder.
            return when {
                isDaytime -> Color(0.22f, 0.23f, 0.31f)
                else -> Color(0.12f, 0.13f, 0.2f)
            }
        }
        // Tornado
        (lowerIcon.contains("tornado") || lowerCondition.contains("tornado")) -> {
            // Tornado and hurricane return one color whatever isDaytime is.
            return Color(0.2f, 0.25f, 0.2f)
        }
        // Hurricane: Deep storm blue-gray
        (lowerIcon.contains("hurricane") || lowerCondition.contains("hurricane")) -> {
            return Color(0.15f, 0.25f, 0.35f)
        }
    }

    // 2. Winter Precipitation
    when {
        // Snow
        (lowerIcon.contains("snow") || lowerCondition.contains("snow")) -> {
            // Snow is checked before every rain rule, so mixed snow and rain text gets the snow
            // color.
            return when {
                isDaytime -> Color(0.55f, 0.65f, 0.75f)
                else -> Color(0.25f, 0.3f, 0.4f)
            }
        }
    }

    // 3. Rain
    when {
        // Within the rain group, intensity checks come before the generic rain match, so "Heavy
        // Rain" and "Light Rain" get their own colors.
        lowerCondition.contains("heavy rain") -> {
            return when {
                isDaytime -> Color(0.28f, 0.32f, 0.38f)
                else -> Color(0.15f, 0.17f, 0.23f)
            }
        }
        // Plain drizzle without fog or mist reaches this branch, because the first group returned
        // only when fog or mist was also present.
        lowerCondition.contains("light rain") || lowerCondition.contains("drizzle") -> {
            return when {
                isDaytime -> Color(0.4f, 0.46f, 0.52f)
                else -> Color(0.22f, 0.26f, 0.32f)
            }
        }
        (lowerIcon.contains("rain") || lowerCondition.contains("rain") || lowerCondition.contains(
            "shower"
        )) -> {
            // This generic rule also matches the icon and "shower", so any remaining rain text
            // stops here.
            return when {
                isDaytime -> Color(0.34f, 0.4f, 0.46f)
                else -> Color(0.18f, 0.22f, 0.28f)
            }
        }

        // Sleet/Freezing Rain
        (lowerIcon.contains("sleet") || lowerIcon.contains("freezing") || lowerCondition.contains("sleet") || lowerCondition.contains(
            "freezing"
        )) -> {
            // Sleet and freezing are checked after the generic rain rule, so they are only reached
            // when no earlier rain or shower text matched.
            return when {
                isDaytime -> Color(0.48f, 0.55f, 0.62f)
                else -> Color(0.28f, 0.32f, 0.4f)
            }
        }
    }

    // 4. Visibility/Atmosphere
    when {
        // Fog/Mist/Haze
        (lowerIcon.contains("fog") || lowerIcon.contains("mist") || lowerIcon.contains("haze") || lowerCondition.contains("fog") || lowerCondition.contains("mist")) -> {
            // Haze is matched only in the icon, while fog and mist are matched in either input.
            return when {
                isDaytime -> Color(0.63f, 0.65f, 0.67f)
                else -> Color(0.30f, 0.32f, 0.35f)
            }
        }
    }

    // 5. Cloud Cover
    when {
        // Overcast is checked before partly, and partly before mostly cloudy, so "Partly Cloudy"
        // never reaches the plainer cloudy rules.
        lowerCondition.contains("overcast") -> {
            return when {
                isDaytime -> Color(0.42f, 0.46f, 0.5f)
                else -> Color(0.2f, 0.22f, 0.26f)
            }
        }
        (lowerIcon.contains("partly") || lowerCondition.contains("partly") || lowerCondition.contains(
            "scattered"
        )) -> {
            // Reached by the loading view's fixed "partly-cloudy" icon with an empty condition.
            return when {
                isDaytime -> Color(0.25f, 0.5f, 0.75f)
                else -> Color(0.1f, 0.15f, 0.28f)
            }
        }
        // "Mostly cloudy" must be tested before the plain "cloudy" rule below, because the plain
        // rule would also match it.
        lowerCondition.contains("mostly cloudy") -> {
            return when {
                isDaytime -> Color(0.44f, 0.5f, 0.58f)
                else -> Color(0.2f, 0.24f, 0.3f)
            }
        }
        (lowerIcon.contains("cloudy") || lowerCondition.contains("cloudy")) -> {
            // This is the last cloud rule, and it catches any remaining "cloudy" in either input.
            return when {
                isDaytime -> Color(0.5f, 0.56f, 0.64f)
                else -> Color(0.26f, 0.3f, 0.36f)
            }
        }
    }

    // 6. Clear Conditions
    when {
        (lowerIcon.contains("clear") || lowerIcon.contains("sunny") || lowerCondition.contains("clear") || lowerCondition.contains(
            "sunny"
        )) -> {
            // Clear or sunny text in either input picks these colors.
            return when {
                isDaytime -> Color(0.15f, 0.5f, 0.85f)
                else -> Color(0.06f, 0.08f, 0.16f)
            }
        }
    }

    // 7. Default
    return when {
        // Used when no keyword matched, including when both strings are empty.
        isDaytime -> Color(0.15f, 0.35f, 0.7f)
        else -> Color(0.1f, 0.1f, 0.1f)
    }
}

/**
 * Decides whether a given hour is daytime from the sun's position at the given coordinates, using
 * the forecast time zone. If anything in the chain throws, the caller's fallback value is returned
 * unchanged.
 */
internal fun isHourDaytime(
    isoTimeString: String,
    latitude: Double,
    longitude: Double,
    fallbackIsDaytime: Boolean,
    forecastTimeZoneId: String? = null
): Boolean {
    // Starts as the fallback so that every failure path returns it.
    var isDaytime = fallbackIsDaytime
    try {
        // The zone comes from the forecast zone id, with the longitude also passed to
        // widgetForecastTimeZone.
        val zoneId = widgetForecastTimeZone(forecastTimeZoneId, longitude)
        // The string is first read as an offset date-time. If that parse fails, Instant.parse is
        // tried. A failure there is caught by the outer catch and keeps the fallback.
        val instant = try {
            OffsetDateTime.parse(isoTimeString).toInstant()
        } catch (e: Exception) {
            Instant.parse(isoTimeString)
        }
        val sunriseSunsetTime = Date.from(instant)
        // Date.from converts the instant for SolarCalculator, which makes the actual day or night
        // decision.
        isDaytime = SolarCalculator.isDaytime(latitude, longitude, sunriseSunsetTime, zoneId)
    } catch (e: Exception) {
        // Keep the fallback value
    }
    return isDaytime
}


/**
 * Builds the current-wind string, which gives "Calm" for zero or negative speed. Otherwise it
 * joins an optional direction, the display speed, an optional gust and the unit label. For
 * example, speed 12, direction " NW " and gust 20 give "NW 12G20 <unit>" when the display speeds
 * stay 12 and 20.
 */
fun formatWindDisplay(
    speedMph: Int,
    direction: String,
    prefs: WidgetUnitPreferences,
    gustMph: Int? = null
): String {
    // The zero check runs on the raw mph value, before any unit conversion.
    if (speedMph <= 0) return "Calm"
    val trimmedDirection = direction.trim()
    // Trimming before the empty check means a blank direction adds no prefix and no stray space.
    val prefix = if (trimmedDirection.isEmpty()) "" else "$trimmedDirection "
    val speedDisplay = displayWindSpeedFromMph(speedMph, prefs)
    val unit = prefs.windUnitLabel()
    // A gust is shown only when it is strictly above the sustained speed. The comparison is made
    // in mph, so a gust equal to the speed is dropped.
    val gustDisplay = gustMph
        ?.takeIf { it > speedMph }
        ?.let { displayWindSpeedFromMph(it, prefs) }
    return if (gustDisplay != null) {
        "$prefix${speedDisplay}G${gustDisplay} $unit"
    } else {
        "$prefix$speedDisplay $unit"
    }
}

/**
 * Shorter hourly form. It shows "Calm" at zero or below, and it never shows a gust.
 */
fun formatHourlyWindDisplay(
    speedMph: Int,
    direction: String,
    prefs: WidgetUnitPreferences
): String {
    if (speedMph <= 0) return "Calm"
    val speedDisplay = displayWindSpeedFromMph(speedMph, prefs)
    val trimmedDirection = direction.trim()
    val unit = prefs.windUnitLabel()
    // The unit label appears only when there is no direction. For example, speed 12 with "NW"
    // gives "12 NW", while an empty direction gives "12 <unit>".
    return if (trimmedDirection.isEmpty()) {
        "$speedDisplay $unit"
    } else {
        "$speedDisplay $trimmedDirection"
    }
}

/**
 * Resolves a drawable through ordered stages, and the first stage that produces a result wins.
 * Stage one is a compact code taken from a possibly URL-shaped value. Stage two is the icon
 * registry, and stage three is "wi-" names. Stages four and five are exact names, first shared and
 * then split by time of day. The last stage is keyword substrings on the lowercased raw string.
 * Blank or unmatched input ends at clear day or clear night.
 */
internal fun getWeatherIconResource(iconName: String, isDaytime: Boolean): Int {
    val lowerIcon = iconName.lowercase()
    // normalizeCompactWeatherIconCode returns a value for any non-blank input. Only the codes
    // listed below return here, and any other code falls through to the later stages.
    val compactIcon = normalizeCompactWeatherIconCode(iconName)

    // For example, ".../day/few?size=medium" normalizes to "few", giving the partly cloudy
    // drawable for day or night. "ovc" always maps to overcast, without a day or night form.
    if (compactIcon != null) {
        when (compactIcon) {
            "skc", "nskc" -> return if (isDaytime) R.drawable.clear_day else R.drawable.clear_night
            "few", "nfew" -> return if (isDaytime) R.drawable.partly_cloudy_day else R.drawable.partly_cloudy_night
            "sct", "nsct" -> return if (isDaytime) R.drawable.partly_cloudy_day else R.drawable.partly_cloudy_night
            "bkn", "nbkn" -> return if (isDaytime) R.drawable.overcast_day else R.drawable.overcast_night
            "ovc", "novc" -> return R.drawable.overcast
            "wind_sct", "nwind_sct" -> return if (isDaytime) R.drawable.partly_cloudy_day else R.drawable.partly_cloudy_night
            "wind_bkn", "nwind_bkn" -> return if (isDaytime) R.drawable.overcast_day else R.drawable.overcast_night
            "wind_few", "nwind_few" -> return if (isDaytime) R.drawable.partly_cloudy_day else R.drawable.partly_cloudy_night
            "wind_ovc", "nwind_ovc" -> return R.drawable.overcast
        }
    }

    // The registry is queried with the raw lowercased string, not the normalized code, so URL
    // forms only match here if the registry knows them whole.
    if (WeatherWidgetIconRegistry.isKnownAssetName(lowerIcon)) {
        return WeatherWidgetIconRegistry.resolve(lowerIcon, isDaytime).drawableResId
    }

    // Specific wi- icon mappings
    if (lowerIcon.startsWith("wi-")) {
        // Every "wi-" string returns from this block, and an unlisted one falls back to clear day
        // or night. It never reaches the keyword rules below.
        return when (lowerIcon) {
            // Day icons
            "wi-day-sunny" -> R.drawable.clear_day
            "wi-day-sunny-overcast" -> R.drawable.mostly_sunny_day
            "wi-day-cloudy" -> R.drawable.partly_cloudy_day
            "wi-day-showers" -> R.drawable.partly_cloudy_day_rain
            "wi-day-rain" -> R.drawable.rain
            "wi-day-storm-showers" -> R.drawable.thunderstorms_day_rain
            "wi-day-snow" -> R.drawable.snow
            "wi-day-sleet" -> R.drawable.sleet
            "wi-day-fog" -> R.drawable.fog
            "wi-day-windy" -> R.drawable.wind
            "wi-day-smoke" -> R.drawable.partly_cloudy_day_smoke
            "wi-day-mostly-sunny-showers" -> R.drawable.partly_cloudy_day_rain

            // Night icons
            "wi-night-clear" -> R.drawable.clear_night
            "wi-stars" -> R.drawable.clear_night
            "wi-night-alt-cloudy" -> R.drawable.partly_cloudy_night
            "wi-night-alt-partly-cloudy" -> R.drawable.partly_cloudy_night
            "wi-night-alt-showers" -> R.drawable.partly_cloudy_night_rain
            "wi-night-alt-rain-mix" -> R.drawable.sleet
            "wi-night-alt-snow" -> R.drawable.snow
            "wi-night-alt-sleet" -> R.drawable.sleet
            "wi-night-fog" -> R.drawable.fog
            "wi-night-smoke" -> R.drawable.partly_cloudy_night_smoke
            "wi-night-alt-cloudy-gusts" -> R.drawable.wind
            "wi-night-alt-thunderstorm" -> R.drawable.thunderstorms_night_rain
            "wi-night-alt-storm-showers" -> R.drawable.thunderstorms_night_rain

            // Generic/Cloud cover
            "wi-cloudy" -> R.drawable.overcast
            "wi-mostly-cloudy-day" -> R.drawable.overcast_day
            "wi-mostly-cloudy-night" -> R.drawable.overcast_night
            "wi-cloud" -> R.drawable.overcast

            // Precipitation
            "wi-showers" -> R.drawable.drizzle
            "wi-rain" -> R.drawable.rain
            "wi-rain-mix" -> R.drawable.sleet
            "wi-snow" -> R.drawable.snow
            "wi-sleet" -> R.drawable.sleet
            "wi-snow-wind" -> R.drawable.snow
            "wi-thunderstorm" -> R.drawable.thunderstorms_rain
            "wi-storm-showers" -> R.drawable.thunderstorms_rain

            // Phenomena
            "wi-smoke" -> R.drawable.smoke
            "wi-dust" -> R.drawable.dust
            "wi-windy" -> R.drawable.wind
            "wi-cloudy-windy" -> R.drawable.wind

            // Default fallback
            else -> if (isDaytime) R.drawable.clear_day else R.drawable.clear_night
        }
    }

    // Exact icon names
    val exactMatch = mapOf(
        "thunderstorm" to if (isDaytime) R.drawable.thunderstorms_day_rain else R.drawable.thunderstorms_night_rain,
        "tornado" to R.drawable.tornado,
        "hurricane" to R.drawable.hurricane,
        "rain" to R.drawable.rain,
        "drizzle" to R.drawable.drizzle,
        "snow" to R.drawable.snow,
        "sleet" to R.drawable.sleet,
        "freezing-rain" to R.drawable.sleet,
        "hail" to R.drawable.hail,
        "fog" to R.drawable.fog,
        "mist" to R.drawable.mist,
        "smoke" to R.drawable.smoke,
        "dust" to R.drawable.dust,
        "haze" to if (isDaytime) R.drawable.haze_day else R.drawable.haze_night,
        "cloudy" to R.drawable.overcast,
        "overcast" to R.drawable.overcast,
        "wind" to R.drawable.wind,
        "windy" to R.drawable.wind,
        "breezy" to if (isDaytime) R.drawable.sunny_breezy else R.drawable.cloudy_breezy,
        "clear" to if (isDaytime) R.drawable.clear_day else R.drawable.clear_night,
        "clear-windy" to if (isDaytime) R.drawable.sunny_breezy else R.drawable.cloudy_breezy,
        "sunny" to R.drawable.clear_day,
        "unknown" to if (isDaytime) R.drawable.clear_day else R.drawable.clear_night
    )[lowerIcon]
    // This map holds names whose drawable is the same by day and night, or whose day and night
    // choice is written inline.
    if (exactMatch != null) return exactMatch

    // Exact icon names that differ between day and night
    val timeOfDayMatch = if (isDaytime) {
        // "mostly-clear" appears only in the night map. In daytime it falls through to the "clear"
        // keyword rule and gets clear_day.
        mapOf(
            "mostly-cloudy" to R.drawable.overcast,
            "partly-cloudy" to R.drawable.partly_cloudy_day,
            "mostly-sunny" to R.drawable.mostly_sunny_day,
            "few-clouds" to R.drawable.mostly_sunny_day
        )[lowerIcon]
    } else {
        mapOf(
            "mostly-cloudy" to R.drawable.overcast,
            "partly-cloudy" to R.drawable.partly_cloudy_night,
            "mostly-sunny" to R.drawable.mostly_clear_night,
            "mostly-clear" to R.drawable.mostly_clear_night,
            "few-clouds" to R.drawable.mostly_clear_night
        )[lowerIcon]
    }
    // Names in neither map reach the substring rules, so spaced forms such as "partly cloudy" are
    // matched by keyword there.
    if (timeOfDayMatch != null) return timeOfDayMatch

    // Rule order matters, because a string can contain several keywords. For example, "freezing
    // drizzle" hits the freezing rule before the drizzle rule and gets sleet, and "snow showers"
    // reaches the snow rule before the rain or shower rule.
    return when {
        // Specific weather conditions
        lowerIcon.contains("thunder") || lowerIcon.contains("tstorm") || lowerIcon.contains("t-storm") -> {
            // Thunder with snow gets its own drawable; all other thunder gets the day or night
            // rain variant.
            return when {
                // Snow with thunder
                lowerIcon.contains("snow") -> R.drawable.thunderstorms_snow
                // Regular thunderstorm with rain
                else -> if (isDaytime) R.drawable.thunderstorms_day_rain else R.drawable.thunderstorms_night_rain
            }
        }

        lowerIcon.contains("tornado") || lowerIcon.contains("funnel") -> R.drawable.tornado

        lowerIcon.contains("hurricane") || lowerIcon.contains("tropical") -> R.drawable.hurricane

        // Freezing and ice pellet are checked before the snow, drizzle and rain rules, so mixed
        // precipitation text gets sleet.
        lowerIcon.contains("freezing") || lowerIcon.contains("ice pellet") -> R.drawable.sleet

        // Sleet or mixed snow and rain
        lowerIcon.contains("sleet") || (lowerIcon.contains("snow") && lowerIcon.contains("rain")) -> {
            // Text that mentions both snow and rain is treated as sleet here, before the plain
            // snow rule can claim it.
            R.drawable.sleet
        }

        lowerIcon.contains("hail") -> R.drawable.hail

        // "flurr" matches both flurry and flurries.
        lowerIcon.contains("snow") || lowerIcon.contains("flurr") -> R.drawable.snow

        lowerIcon.contains("drizzle") -> R.drawable.drizzle

        lowerIcon.contains("rain") || lowerIcon.contains("shower") -> R.drawable.rain

        lowerIcon.contains("fog") -> R.drawable.fog

        lowerIcon.contains("mist") -> R.drawable.mist

        lowerIcon.contains("smoke") -> R.drawable.smoke

        lowerIcon.contains("dust") -> R.drawable.dust

        lowerIcon.contains("haze") -> if (isDaytime) R.drawable.haze_day else R.drawable.haze_night

        lowerIcon.contains("wind") || lowerIcon.contains("breezy") -> R.drawable.wind

        // Partly, few and scattered are tested before the cloudy rule, so "partly cloudy" gets the
        // partly drawable rather than overcast.
        lowerIcon.contains("partly") || lowerIcon.contains("few") || lowerIcon.contains("scattered") -> {
            return if (isDaytime) R.drawable.partly_cloudy_day else R.drawable.partly_cloudy_night
        }

        // Plain "cloudy" already covers "mostly cloudy", so every cloudy variant that gets this
        // far maps to overcast.
        lowerIcon.contains("mostly cloudy") || lowerIcon.contains("cloudy") || lowerIcon.contains("overcast") -> {
            R.drawable.overcast
        }

        lowerIcon.contains("clear") || lowerIcon.contains("sunny") || lowerIcon.contains("fair") -> {
            // For day/night variations, use specific file based on time of day
            when {
                // Clear, sunny and fair text picks the day or night clear drawable.
                isDaytime -> R.drawable.clear_day
                else -> R.drawable.clear_night
            }
        }

        // Fallback for unmapped values
        else -> if (isDaytime) R.drawable.clear_day else R.drawable.clear_night
    }
}

/**
 * Reduces a raw icon value to its last path segment without query, fragment, image extension or a
 * trailing ",number" suffix. Returns null only when nothing is left.
 */
private fun normalizeCompactWeatherIconCode(value: String): String? {
    // The steps run in this order so that the query and fragment are cut before the path is split.
    // For example, " Icons/Day/TSRA,40.png?x=1 " becomes "tsra,40.png" after the split, then
    // "tsra,40" and finally "tsra". The extension is removed before the ",number" suffix, so a
    // ",number" suffix followed by an extension is handled.
    val normalized = value
        .trim()
        .lowercase()
        .substringBefore("?")
        .substringBefore("#")
        .substringAfterLast("/")
        .replace(Regex("\\.(png|gif|jpg|jpeg|svg|webp)$"), "")
        .replace(Regex(",\\d+$"), "")

    // A value made only of separators, such as "/", normalizes to empty and yields null, which
    // skips the compact-code stage.
    return normalized.takeIf { it.isNotBlank() }
}
