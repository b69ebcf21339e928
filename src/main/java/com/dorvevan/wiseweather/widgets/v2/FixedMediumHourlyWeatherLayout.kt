/*
 * Renders a medium weather home-screen widget with Jetpack Glance. A fixed-width left column shows
 * the location, the current icon and temperature, and optional feels-like and wind lines. The
 * remaining width shows either an hourly strip or a daily list. A separate placeholder composable
 * is used while data loads. Both public composables read the widget size from LocalSize, cap the
 * layout height at the compact card height, and wrap their content in MediumHourlyWidgetShell. The
 * private height predicates and rememberMediumHourlyDimens turn that height into the thresholds
 * and dimensions that decide which rows appear and how large text and spacing are.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.WidgetUnitPrefsLoader
import com.dorvevan.wiseweather.displayCurrentTemp
import com.dorvevan.wiseweather.displayTempFromF
import com.dorvevan.wiseweather.formatWindDisplay

/**
 * Applied only to the card drawn when the launcher cell is taller than the compact card height.
 */
private const val HOURLY_CARD_CORNER_RADIUS_DP = 20f
/**
 * Cap for the layout height; any allocated height above it counts as an oversized launcher cell.
 */
private const val HOURLY_COMPACT_CARD_HEIGHT_DP = 132f
private const val HOURLY_OVERSIZE_RATIO = 1.2f
/**
 * Reference height passed to every WidgetDimens scaling call, and the allocated height from which
 * the left-column details appear.
 */
private const val HOURLY_REF_HEIGHT_DP = 110f

@Composable
fun FixedMediumHourlyWeatherWidgetContent(
    context: Context,
    snapshot: AdaptiveWeatherSnapshot,
    mode: String? = "hourly", // "hourly" | "daily"
    openAppAction: Action,
    refreshAction: Action,
) {
    val widthDp = LocalSize.current.width.value
    val allocatedHeightDp = LocalSize.current.height.value
    // Capped layout height: allocated 180 gives 132, allocated 100 gives 100, and allocated 0
    // gives 1.
    val layoutHeightDp = hourlyLayoutHeightDp(allocatedHeightDp)
    // In an oversized cell the dimensions are computed for the 132 dp card, not for the cell's
    // full height.
    val dimensHeightDp =
        if (hourlyLauncherOversized(allocatedHeightDp)) HOURLY_COMPACT_CARD_HEIGHT_DP else layoutHeightDp
    val dimens = rememberMediumHourlyDimens(
        widthDp = widthDp,
        heightDp = dimensHeightDp,
    )
    val weatherData = snapshot.weatherData
    val prefs = WidgetUnitPrefsLoader.load(context)
    val isDay = resolveWidgetIsDaytime(weatherData)
    // Background depends on the chosen style, day or night, and the current icon and condition.
    val bgColor = resolveWidgetBackgroundColor(
        snapshot.backgroundStyle,
        isDay,
        weatherData.current.icon,
        weatherData.current.condition,
    )

    val locationDisplay = stripLocationLabel(weatherData.location.name)
    val currentTemp = displayCurrentTemp(weatherData, prefs)
    val feelsLike = displayTempFromF(weatherData.current.feelsLike, prefs)
    val windDisplay = formatWindDisplay(weatherData.current.windSpeed, weatherData.current.windDirection, prefs)
    val unitLetter = prefs.temperatureUnitLetter()
    val currentSpec = WeatherWidgetIconRegistry.resolve(weatherData.current.icon, isDay)

    // Thresholds on allocated height: below 110 the details are hidden. From 110 to 120 the
    // details show with the compact subtext, so hourly wind stays hidden. Above 120, including
    // oversized cells, hourly wind appears too.
    val showLeftDetails = hourlyShowLeftColumnDetails(allocatedHeightDp)
    val compactLeftSubtext = hourlyUseCompactLeftSubtext(allocatedHeightDp)
    // From the height used for dimensions: shrunk holds for 0 < h < 110 (spacing multiplier below
    // 1), and veryConstrained holds for 0 < h < 88.
    val shrunk = hourlyVerticallyShrunk(dimensHeightDp)
    val veryConstrained = hourlyVeryConstrained(dimensHeightDp)
    val showHourlyWind = showLeftDetails && !compactLeftSubtext
    // When shrunk, the hour label sits directly on the temperature to save vertical room.
    val hourGapAfterLabel = if (shrunk) 0.dp else dimens.afterHourLabel
    val contentTopPad = if (compactLeftSubtext) 2.dp else 3.dp
    val contentBottomPad = (if (compactLeftSubtext) 1 else 5).dp

    // A null mode counts as hourly. An hourly request with no hourly entries falls back to the
    // daily list. With no usable list, including mode "daily" with an empty forecast, the right
    // column stays empty.
    val showHourly = mode != "daily" && weatherData.hourly.isNotEmpty()
    val showDaily = !showHourly && weatherData.forecast.isNotEmpty()

    // Room left for the temperature next to the current icon; the text shrinks to fit it.
    val tempChipMax = (dimens.leftColWidth - dimens.iconCurrent - dimens.iconTempGap).value.coerceAtLeast(28f)
    val tempText = currentTemp.toString()
    // Longer strings shrink more; for example "-12" has three characters and scales to 0.80.
    val tempLenScale = when {
        tempText.length >= 4 -> 0.70f
        tempText.length == 3 -> 0.80f
        tempText.length == 2 -> 0.92f
        else -> 1f
    }
    // Narrower room for the temperature gives a smaller scale; for example 60 dp falls in the 62
    // band and gives 0.66.
    val tempWidthScale = when {
        tempChipMax <= 52f -> 0.58f
        tempChipMax <= 62f -> 0.66f
        tempChipMax <= 74f -> 0.76f
        tempChipMax <= 88f -> 0.86f
        else -> 1f
    }
    // The stricter factor wins: "72" (0.92) in 60 dp of room (0.66) is drawn at 0.66 of
    // dimens.tempSp.
    val effectiveTempScale = minOf(tempLenScale, tempWidthScale)
    val leftTempSp = (dimens.tempSp.value * effectiveTempScale).sp
    // The degree sign is drawn at 55% of the scaled temperature size, as a separate Text after the
    // number.
    val leftDegreeSp = (leftTempSp.value * 0.55f).sp

    MediumHourlyWidgetShell(
        widthDp = widthDp,
        allocatedHeightDp = allocatedHeightDp,
        layoutHeightDp = layoutHeightDp,
        backgroundColor = bgColor,
    ) {
        // Vertical padding is tighter when the compact subtext is used, to save height in short
        // cells.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(horizontal = dimens.padH)
                .padding(top = contentTopPad, bottom = contentBottomPad),
        ) {
            val textColor = ColorProvider(Color.White)
            Row(modifier = GlanceModifier.fillMaxSize()) {
                // A tap anywhere in the left column opens the app, except on the location text,
                // whose own clickable triggers refresh.
                Column(
                    modifier = GlanceModifier
                        .width(dimens.leftColWidth)
                        .fillMaxHeight()
                        .clickable(openAppAction),
                ) {
                    Text(
                        text = locationDisplay,
                        maxLines = 1,
                        modifier = GlanceModifier.clickable(refreshAction),
                        style = TextStyle(
                            color = textColor,
                            fontSize = if (compactLeftSubtext) 12.sp else 13.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                    // The icon, gap and temperature widths come from the same dimens used to
                    // compute tempChipMax, so the text scale matches the room actually left.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            provider = ImageProvider(currentSpec.drawableResId),
                            contentDescription = null,
                            modifier = GlanceModifier.size(dimens.iconCurrent),
                        )
                        Spacer(modifier = GlanceModifier.width(dimens.iconTempGap))
                        Text(
                            text = tempText,
                            style = TextStyle(color = textColor, fontSize = leftTempSp, fontWeight = FontWeight.Bold),
                        )
                        Text(
                            text = "\u00b0",
                            style = TextStyle(color = textColor, fontSize = leftDegreeSp),
                        )
                    }
                    // The feels-like line carries the unit letter, while the main temperature
                    // shows only the degree sign; wind is dropped as well when the height is very
                    // constrained.
                    if (showLeftDetails) {
                        Text(
                            text = "$feelsLike\u00b0$unitLetter",
                            maxLines = 1,
                            style = TextStyle(color = textColor, fontSize = 11.sp),
                        )
                        if (!veryConstrained) {
                            Text(
                                text = windDisplay,
                                maxLines = 1,
                                style = TextStyle(color = textColor, fontSize = 11.sp),
                            )
                        }
                    }
                }
                // defaultWeight gives this column all the width left after the fixed-width left
                // column.
                Column(
                    modifier = GlanceModifier
                        .defaultWeight()
                        .fillMaxHeight()
                        .clickable(openAppAction),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (showHourly) {
                        Row(modifier = GlanceModifier.fillMaxWidth()) {
                            // Every hourly entry gets an equal weighted slice of the row, and the
                            // list is not trimmed here, so more entries means narrower columns.
                            weatherData.hourly.forEach { hour ->
                                Column(
                                    modifier = GlanceModifier.defaultWeight(),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text(
                                        text = hour.hourLabel,
                                        maxLines = 1,
                                        style = TextStyle(color = textColor, fontSize = if (shrunk) 10.sp else 11.sp),
                                    )
                                    Spacer(modifier = GlanceModifier.height(hourGapAfterLabel))
                                    Text(
                                        text = "${displayTempFromF(hour.temperature, prefs)}\u00b0",
                                        maxLines = 1,
                                        style = TextStyle(color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Medium),
                                    )
                                    // Precipitation chance follows the same height threshold as
                                    // the left-column details.
                                    if (showLeftDetails) {
                                        Text(
                                            text = "${hour.precipChance}%",
                                            maxLines = 1,
                                            style = TextStyle(color = textColor, fontSize = 10.sp),
                                        )
                                    }
                                    // Per-hour wind needs both the details threshold and a
                                    // non-compact height, so it appears only above 120 dp
                                    // allocated.
                                    if (showHourlyWind) {
                                        Text(
                                            text = formatWindDisplay(hour.windSpeed, hour.windDirection, prefs),
                                            maxLines = 1,
                                            style = TextStyle(color = textColor, fontSize = 10.sp),
                                        )
                                    }
                                }
                            }
                        }
                    } else if (showDaily) {
                        // One row per forecast day, with the day name taking the weighted width
                        // and the temperatures at the right.
                        weatherData.forecast.forEach { day ->
                            Row(modifier = GlanceModifier.fillMaxWidth()) {
                                Text(
                                    text = day.dayOfWeek,
                                    maxLines = 1,
                                    modifier = GlanceModifier.defaultWeight(),
                                    style = TextStyle(color = textColor, fontSize = 11.sp),
                                )
                                // The low is optional: with both values the text reads like "75° /
                                // 60°", and with a null low only "75°" is shown.
                                Text(
                                    text = "${displayTempFromF(day.high, prefs)}\u00b0" + (day.low?.let { " / ${displayTempFromF(it, prefs)}\u00b0" } ?: ""),
                                    maxLines = 1,
                                    style = TextStyle(color = textColor, fontSize = 11.sp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun FixedMediumHourlyWeatherLoadingContent(
    context: Context,
    location: String?,
    openAppAction: Action,
    refreshAction: Action,
    loadingColorScheme: String? = "colored",
) {
    val widthDp = LocalSize.current.width.value
    val allocatedHeightDp = LocalSize.current.height.value
    val layoutHeightDp = hourlyLayoutHeightDp(allocatedHeightDp)
    // Narrow below 300 dp, the same cut-off used by rememberMediumHourlyDimens.
    val narrow = widthDp < 300f
    // The multiplier uses the capped height, so an oversized cell spaces its content like a 132 dp
    // card.
    val mul = hourlyVerticalSpacingMul(layoutHeightDp)

    // Vertical spacing scaled by the height multiplier, never below min.
    fun sp(base: Float, min: Float = 1f): Dp = (base * mul).coerceAtLeast(min).dp

    val padH = (if (narrow) 10 else 16).dp
    val padV = sp(if (narrow) 5f else 6f, 2f)

    // With no location yet, an ellipsis stands in for the name.
    val loc = if (location == null) "\u2026" else stripLocationLabel(location)
    val pinSize = (if (narrow) 15 else 17).dp
    val pinGap = (if (narrow) 4 else 6).dp

    // A null color scheme falls back to "colored" before the background is resolved.
    MediumHourlyWidgetShell(
        widthDp = widthDp,
        allocatedHeightDp = allocatedHeightDp,
        layoutHeightDp = layoutHeightDp,
        backgroundColor = resolveWidgetLoadingBackgroundColor(loadingColorScheme ?: "colored"),
    ) {
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(horizontal = padH, vertical = padV),
        ) {
            val textColor = ColorProvider(Color.White)
            Row(
                modifier = GlanceModifier.fillMaxWidth().clickable(openAppAction),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A corner radius of half the size turns the square box into a filled white dot
                // beside the location.
                Box(
                    modifier = GlanceModifier
                        .size(pinSize)
                        .cornerRadius(pinSize / 2)
                        .background(textColor),
                ) {}
                Spacer(modifier = GlanceModifier.width(pinGap))
                Text(
                    text = loc,
                    maxLines = 1,
                    style = TextStyle(
                        color = textColor,
                        fontSize = (if (narrow) 14 else 15).sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
            // For example, at 90 dp the multiplier is 0.5, giving 3 dp; any result under 2 dp is
            // raised to 2.
            Spacer(modifier = GlanceModifier.height((6f * mul).coerceAtLeast(2f).dp))
            // Tapping the ellipsis triggers refresh, while tapping the location row opens the app.
            Text(
                text = "\u2026",
                modifier = GlanceModifier.clickable(refreshAction),
                style = TextStyle(color = textColor, fontSize = 13.sp),
            )
        }
    }
}

@Composable
private fun MediumHourlyWidgetShell(
    widthDp: Float,
    allocatedHeightDp: Float,
    layoutHeightDp: Float,
    backgroundColor: Color?,
    content: @Composable () -> Unit,
) {
    // Only cells taller than 132 dp get the transparent outer box with a fixed-height rounded card
    // inside it.
    if (hourlyLauncherOversized(allocatedHeightDp)) {
        Box(
            modifier = GlanceModifier.fillMaxSize().background(ColorProvider(Color.Transparent)),
            contentAlignment = Alignment.Center,
        ) {
            // The outer box centers this fixed-height strip vertically, and the card sits at its
            // top-start at the widget's full width.
            Box(
                modifier = GlanceModifier.fillMaxWidth().height(layoutHeightDp.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Compact rounded card centered inside the oversized launcher cell.
                Box(
                    modifier = GlanceModifier
                        .width(widthDp.dp)
                        .height(layoutHeightDp.dp)
                        .cornerRadius(HOURLY_CARD_CORNER_RADIUS_DP.dp)
                        .background(ColorProvider(backgroundColor ?: Color.Transparent)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    content()
                }
            }
        }
    } else {
        // Otherwise the content fills the cell directly, with no corner radius applied here; a
        // null color becomes transparent.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(if (backgroundColor != null) ColorProvider(backgroundColor) else ColorProvider(Color.Transparent)),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

/**
 * Never returns less than 1 or more than 132, so later divisions and scaling see a positive
 * height.
 */
private fun hourlyLayoutHeightDp(allocatedHeightDp: Float): Float =
    if (allocatedHeightDp > HOURLY_COMPACT_CARD_HEIGHT_DP) HOURLY_COMPACT_CARD_HEIGHT_DP else allocatedHeightDp.coerceAtLeast(1f)

/**
 * Shared by both layout paths so that the height cap and the card choice always agree.
 */
private fun hourlyLauncherOversized(allocatedHeightDp: Float): Boolean =
    allocatedHeightDp > HOURLY_COMPACT_CARD_HEIGHT_DP

// Spacing multiplier: full spacing from the reference height up, tighter steps below it.
private fun hourlyVerticalSpacingMul(heightDp: Float): Float = when {
    // Examples: 100 gives 0.65, 85 gives 0.5 and 60 gives 0.4; a non-positive height gives 1.
    heightDp <= 0f || heightDp >= 130f -> 1f
    heightDp >= 110f -> 1f
    heightDp >= 96f -> 0.65f
    heightDp >= 82f -> 0.5f
    else -> 0.4f
}

/**
 * True exactly when 0 < h < 110, since every height of 110 or more maps to a multiplier of 1.
 */
private fun hourlyVerticallyShrunk(heightDp: Float): Boolean =
    heightDp > 0f && hourlyVerticalSpacingMul(heightDp) < 1f

/**
 * Stricter than shrunk: it holds only below 88 dp, where wind and some sizes are cut back.
 */
private fun hourlyVeryConstrained(heightDp: Float): Boolean =
    heightDp > 0f && heightDp < 88f

/**
 * An oversized cell always shows details, because its card is 132 dp tall.
 */
private fun hourlyShowLeftColumnDetails(allocatedHeightDp: Float): Boolean =
    hourlyLauncherOversized(allocatedHeightDp) || allocatedHeightDp >= HOURLY_REF_HEIGHT_DP

/**
 * True for heights up to 120 dp, where smaller location text and padding are used.
 */
private fun hourlyUseCompactLeftSubtext(allocatedHeightDp: Float): Boolean =
    !hourlyLauncherOversized(allocatedHeightDp) && allocatedHeightDp <= 120f

@Composable
private fun rememberMediumHourlyDimens(widthDp: Float, heightDp: Float): MediumHourlyDimens {
    // Keyed on width and height, so the dimensions are rebuilt only when the widget size changes.
    return remember(widthDp, heightDp) {
        val narrow = widthDp < 300f
        val h = heightDp.coerceAtLeast(1f)
        val w = widthDp.coerceAtLeast(1f)
        val m = hourlyVerticalSpacingMul(h)
        val shrunk = hourlyVerticallyShrunk(h)
        val veryConstrained = hourlyVeryConstrained(h)
        val padH = if (narrow) 10f else 14f
        // Heights up to 114 dp get a 3 dp top gap; taller ones get 4 dp when narrow and 5 dp
        // otherwise, before height scaling.
        val topGap = if (h <= 114f) 3f else if (narrow) 4f else 5f
        // 38.5% of the width, clamped: 250 dp (narrow) gives 96.25 dp, while 400 dp gives 154 and
        // is clamped to 148.
        val leftColWidth = (w * 0.385f).coerceIn(if (narrow) 96f else 110f, if (narrow) 124f else 148f).dp

        // Vertical spacing scaled by the height multiplier, never below min.
        fun sq(base: Float, min: Float = 1f): Dp = (base * m).coerceAtLeast(min).dp

        // The arguments are positional, so their order must match the MediumHourlyDimens
        // constructor. The sq entries shrink with the multiplier but never below their minimums,
        // for example sq(8f, 4f) at 70 dp gives 3.2, raised to 4 dp.
        MediumHourlyDimens(
            padH.dp,
            sq(topGap, 2f),
            WidgetDimens.scaleSp(if (narrow) 14f else 15f, h, HOURLY_REF_HEIGHT_DP, 12f, 16f),
            WidgetDimens.scaleSp(9f, h, HOURLY_REF_HEIGHT_DP, 8f, 11f),
            WidgetDimens.scaleSp(if (narrow) 10f else 11f, h, HOURLY_REF_HEIGHT_DP, 9f, 12f),
            WidgetDimens.scaleSp(if (narrow) 32f else 38f, h, HOURLY_REF_HEIGHT_DP, 26f, 44f),
            WidgetDimens.scaleDp(if (narrow) 32f else 38f, h, HOURLY_REF_HEIGHT_DP, 26f, 44f),
            leftColWidth,
            WidgetDimens.scaleSp(if (narrow) 10f else 11f, h, HOURLY_REF_HEIGHT_DP, 9f, 13f),
            1,
            WidgetDimens.scaleSp(11f, h, HOURLY_REF_HEIGHT_DP, 9f, 13f),
            WidgetDimens.scaleSp(11f, h, HOURLY_REF_HEIGHT_DP, 9f, 13f),
            WidgetDimens.scaleSp(8f, h, HOURLY_REF_HEIGHT_DP, 7f, 10f),
            WidgetDimens.scaleSp(if (veryConstrained) 9f else 10f, h, HOURLY_REF_HEIGHT_DP, 8f, 11f),
            WidgetDimens.scaleDp(if (veryConstrained) 22f else if (narrow) 24f else 28f, h, HOURLY_REF_HEIGHT_DP, 18f, 32f),
            WidgetDimens.scaleSp(10f, h, HOURLY_REF_HEIGHT_DP, 9f, 12f),
            WidgetDimens.scaleSp(if (shrunk) 14f else 13f, h, HOURLY_REF_HEIGHT_DP, 11f, 17f),
            WidgetDimens.scaleSp(9f, h, HOURLY_REF_HEIGHT_DP, 8f, 11f),
            0.dp,
            0.dp,
            sq(if (narrow) 12f else 13f, 10f),
            11.dp,
            0.dp,
            sq(8f, 4f),
            0.dp,
            sq(3f),
            20.dp,
            sq(6f, 2f),
            sq(8f, 3f),
            WidgetDimens.scaleDp(if (narrow) 14f else 16f, h, HOURLY_REF_HEIGHT_DP, 12f, 17f),
            WidgetDimens.scaleDp(4f, h, HOURLY_REF_HEIGHT_DP, 3f, 6f),
            sq(2f, 1f),
            sq(2f),
            0.dp,
            0.dp,
            sq(9f, 2f),
            sq(9f, 2f),
        )
    }
}

/**
 * Keeps the text before the first comma: " Austin, TX " becomes "Austin".
 */
private fun stripLocationLabel(raw: String): String {
    val s = raw.trim()
    val comma = s.indexOf(',')
    // If nothing precedes the comma, as in ", TX", the whole trimmed string is kept instead of an
    // empty label.
    return if (comma >= 0) s.substring(0, comma).trim().ifEmpty { s } else s
}
