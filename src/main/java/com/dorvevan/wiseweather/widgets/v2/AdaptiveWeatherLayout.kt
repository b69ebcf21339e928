/*
 * Lays out the adaptive weather widget in Glance for whatever size the host reports, both with a
 * forecast snapshot and while loading. Both entry composables read LocalSize, pick a tier with
 * resolveAdaptiveWeatherTier and split strips into thin and wide by height, so they branch in the
 * same order and a change to one tier usually needs its loading twin changed too. Each branch
 * builds one dimens object from the size and hands its fields to row and column helpers. Every
 * tier sits inside AdaptiveWeatherShell, which supplies the background card and the tap action.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.WidgetUnitPrefsLoader
import com.dorvevan.wiseweather.WidgetWeatherData
import com.dorvevan.wiseweather.createOpenAppAction
import com.dorvevan.wiseweather.displayCurrentTemp
import com.dorvevan.wiseweather.formatWindDisplay

/**
 * Bars and strips are at least this many times as wide as they are tall (200 × 40 is 5, 220 × 110
 * is 2); the square sizes stay near 1.
 */
private const val ADAPTIVE_STRIP_MIN_ASPECT = 1.8f

/**
 * Strips lower than this use the thin one-line layout (40 and 48 dp bars); taller ones (90 and
 * 110 dp) use the wide layout with the temperature over the wind.
 */
private const val ADAPTIVE_THIN_STRIP_MAX_HEIGHT_DP = 70f

/**
 * The shorter side at which the square scale is exactly 1 (the 110 dp small square).
 */
private const val ADAPTIVE_SQUARE_REF_DP = 110f

/**
 * Strip when the widget is at least 1.8 times as wide as tall; otherwise the shorter side decides:
 * under 130 dp SmallSquare (110), under 165 dp CompactSquare (140, 150), Square from there (170 to
 * 230). Height is floored at 1 so the aspect never divides by zero.
 */
internal fun resolveAdaptiveWeatherTier(width: Float, height: Float): AdaptiveWeatherTier {
    // Flooring both sides at 1 dp keeps w / h finite; a 0 dp height becomes 1, so any positive
    // width then reads as a very wide Strip.
    val w = width.coerceAtLeast(1f)
    val h = height.coerceAtLeast(1f)
    val minDimension = minOf(w, h)
    return when {
        // The aspect test runs first, so a 300 × 160 widget (ratio 1.875) is a Strip even though
        // its 160 dp shorter side would otherwise make it a CompactSquare.
        w / h >= ADAPTIVE_STRIP_MIN_ASPECT -> AdaptiveWeatherTier.Strip
        // Only reached below 1.8 aspect: 110 × 110 has shorter side 110, so SmallSquare; a 120 ×
        // 180 widget is judged by its 120 dp width.
        minDimension < 130f -> AdaptiveWeatherTier.SmallSquare
        minDimension < 165f -> AdaptiveWeatherTier.CompactSquare
        else -> AdaptiveWeatherTier.Square
    }
}

/**
 * Sizes for the square tiers, scaled by the shorter side against 110 dp. For example, a 110 dp
 * square gets a 40 dp icon and a 32 sp temperature; 150 dp gives 54.5 dp and 43.6 sp.
 */
private class AdaptiveSquareDimens(val minDimension: Float) {
    /**
     * Binds the shorter side and the 110 dp reference, so each size below states only its 110 dp
     * value and the two bounds passed on to WidgetDimens.
     */
    private fun dp(base: Float, min: Float, max: Float): Dp =
        WidgetDimens.scaleDp(base, minDimension, ADAPTIVE_SQUARE_REF_DP, min, max)

    private fun sp(base: Float, min: Float, max: Float): TextUnit =
        WidgetDimens.scaleSp(base, minDimension, ADAPTIVE_SQUARE_REF_DP, min, max)

    val padding = dp(10f, 8f, 16f)
    val iconSize = dp(40f, 32f, 64f)
    val iconGap = dp(6f, 4f, 10f)
    /**
     * Per the class example, 32 sp at 110 dp becomes 43.6 sp at 150 dp, inside the 26 to 52 sp
     * bounds given here.
     */
    val tempFont = sp(32f, 26f, 52f)
    val conditionFont = sp(12f, 11f, 16f)
    val windIconSize = dp(14f, 12f, 20f)
    val windFont = sp(11f, 10f, 14f)
    val sectionGap = dp(6f, 4f, 12f)
    val windGap = dp(4f, 2f, 8f)
}

/**
 * Sizes for the thin strip, scaled by its height. A 48 dp bar gets a 28.8 dp icon and a 20 sp
 * temperature.
 */
private class AdaptiveThinStripDimens(val h: Float) {
    /**
     * Each size is a fraction of the height clamped to a range: a 40 dp bar gets 12 dp padding, 8
     * dp gaps, a 24 dp icon and 16.8 sp temperature.
     */
    val padH = WidgetDimens.clamp(h * 0.3f, 10f, 16f).dp
    val sectionGap = WidgetDimens.clamp(h * 0.2f, 6f, 12f).dp
    val iconSize = WidgetDimens.clamp(h * 0.6f, 20f, 32f).dp
    val tempSp = WidgetDimens.clamp(h * 0.42f, 14f, 22f).sp
    val labelSp = WidgetDimens.clamp(h * 0.3f, 11f, 15f).sp
    /**
     * Condition text reaches its 9 sp floor below 37.5 dp; a 40 dp bar would get 9.6 sp, though
     * showCondition leaves that line out there.
     */
    val condSp = WidgetDimens.clamp(h * 0.24f, 9f, 12f).sp
    val windIconSize = WidgetDimens.clamp(h * 0.4f, 14f, 20f).dp
    /**
     * Wind text hits its 13 sp cap from about 46.4 dp of height, so a 48 dp bar gets 13 sp rather
     * than 13.44.
     */
    val windSp = WidgetDimens.clamp(h * 0.28f, 10f, 13f).sp

    // The 40 dp bar keeps to the title line; from 44 dp the condition line fits under it.
    val showCondition = h >= 44f
}

/**
 * Sizes for the wide strip, scaled by its height against 110 dp.
 */
private class AdaptiveWideStripDimens(w: Float, h: Float) {
    /**
     * Horizontal padding follows the width: a 220 dp strip gives 11 dp, raised to the 12 dp floor,
     * and padding reaches its 18 dp cap from 360 dp wide.
     */
    val padH = WidgetDimens.clamp(w * 0.05f, 12f, 18f).dp
    val padV = WidgetDimens.clamp(h * 0.1f, 8f, 14f).dp
    /**
     * Fonts and the wind icon scale by height against the squares' 110 dp reference, so a 110 dp
     * tall strip gets the base 15, 12 and 34 sp.
     */
    val titleFont = WidgetDimens.scaleSp(15f, h, ADAPTIVE_SQUARE_REF_DP, 12f, 18f)
    val conditionFont = WidgetDimens.scaleSp(12f, h, ADAPTIVE_SQUARE_REF_DP, 10f, 14f)
    val tempFont = WidgetDimens.scaleSp(34f, h, ADAPTIVE_SQUARE_REF_DP, 26f, 40f)
    val windIconSize = WidgetDimens.scaleDp(14f, h, ADAPTIVE_SQUARE_REF_DP, 12f, 18f)
    val windFont = WidgetDimens.scaleSp(11f, h, ADAPTIVE_SQUARE_REF_DP, 10f, 13f)
}

/**
 * The thin strip's wind slot is dropped on the 200 dp bar, leaving the width to the title and the
 * temperature.
 */
private fun adaptiveThinStripShowsWind(width: Float): Boolean = width >= 240f

/**
 * Squares at least as tall as wide stack the condition over a wind line of its own; wider ones set
 * the wind beside the condition.
 */
private fun adaptiveSquareStacksWind(width: Float, height: Float): Boolean = height >= width

/**
 * Background and tap target shared by every tier: the rounded tinted card (none when transparent)
 * with the content over it; a tap anywhere opens the app.
 */
@Composable
private fun AdaptiveWeatherShell(
    context: Context,
    backgroundColor: Color?,
    content: @Composable () -> Unit,
) {
    val size = LocalSize.current
    // The clickable sits on the outer box, so the tap target covers the background and every
    // tier's content alike.
    Box(modifier = GlanceModifier.fillMaxSize().clickable(createOpenAppAction(context))) {
        // ShellBackgroundContent returns a composable that is invoked at once inside the box, so
        // card and content are laid out under the clickable.
        ShellBackgroundContent(backgroundColor, size.width.value, size.height.value, content)()
    }
}

/**
 * Computes the values all tiers share once per composition (units, day or night, temperature text,
 * wind text, background) before choosing a tier, so each branch only arranges them.
 */
@Composable
fun AdaptiveWeatherWidgetContent(
    context: Context,
    snapshot: AdaptiveWeatherSnapshot,
) {
    val size = LocalSize.current
    val width = size.width.value
    val height = size.height.value
    val data = snapshot.weatherData
    val prefs = WidgetUnitPrefsLoader.load(context)
    // One isDaytime flag picks the weather icon, the wind icon and the background, so they cannot
    // disagree on day or night.
    val isDaytime = resolveWidgetIsDaytime(data)
    val temp = displayCurrentTemp(data, prefs)
    // Speed, direction and gust become one display value that the strips and the larger squares
    // reuse.
    val windDisplay = formatWindDisplay(data.current.windSpeed, data.current.windDirection, prefs, data.current.windGust)
    // The background depends on the snapshot's style plus the current icon and condition, so it
    // can change with the weather as well as with the time of day.
    val backgroundColor = resolveWidgetBackgroundColor(
        snapshot.backgroundStyle,
        isDaytime,
        data.current.icon,
        data.current.condition,
    )

    AdaptiveWeatherShell(context, backgroundColor) {
        when (resolveAdaptiveWeatherTier(width, height)) {
            // A Strip lower than 70 dp takes the thin one-line layout; 90 and 110 dp strips fall
            // to the wide layout in the else branch.
            AdaptiveWeatherTier.Strip -> if (height < ADAPTIVE_THIN_STRIP_MAX_HEIGHT_DP) {
                val d = AdaptiveThinStripDimens(height)
                // The wind icon goes through the same registry under the key wind, and only its
                // drawable id is kept.
                val weatherIcon = WeatherWidgetIconRegistry.resolve(data.current.icon, isDaytime)
                val windIconRes = WeatherWidgetIconRegistry.resolve("wind", isDaytime).drawableResId
                Row(
                    modifier = GlanceModifier.fillMaxSize().padding(horizontal = d.padH),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // defaultWeight gives the text column whatever width is left after the icon,
                    // temperature and wind slots.
                    Column(
                        modifier = GlanceModifier.defaultWeight(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ThinStripWeatherColumnContent(data, d.labelSp, d.showCondition, d.condSp)
                    }
                    Spacer(GlanceModifier.width(d.sectionGap))
                    ThinStripWeatherLayoutIconAndTemp(weatherIcon, d.iconSize, data, temp, d.tempSp)
                    // The 200 dp bar fails the 240 dp test and loses its wind slot together with
                    // the spacer before it.
                    if (adaptiveThinStripShowsWind(width)) {
                        Spacer(GlanceModifier.width(d.sectionGap))
                        ThinStripWeatherLayoutWind(windIconRes, d.windIconSize, height, windDisplay, d.windSp)
                    }
                }
            } else {
                // Wide strips size padding from the width and fonts from the height, so a 220 ×
                // 110 and a 440 × 110 strip share fonts but get 12 and 18 dp side padding.
                val d = AdaptiveWideStripDimens(width, height)
                Row(
                    modifier = GlanceModifier.fillMaxSize().padding(horizontal = d.padH, vertical = d.padV),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = GlanceModifier.defaultWeight(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The title is locationTitle applied to the location name, not the raw
                        // name.
                        WideStripWeatherLayoutText(locationTitle(data.location.name), d.titleFont, data, d.conditionFont)
                    }
                    Spacer(GlanceModifier.width(8.dp))
                    Column(horizontalAlignment = Alignment.End) {
                        WideStripWeatherLayoutColumn(temp, d.tempFont, isDaytime, d.windIconSize, windDisplay, d.windFont)
                    }
                }
            }

            AdaptiveWeatherTier.SmallSquare -> {
                // Square tiers scale by the shorter side, so a 120 × 180 widget is sized as a 120
                // dp square.
                val d = AdaptiveSquareDimens(minOf(width, height))
                AdaptiveSquareColumn(d) {
                    // No wind value is passed, so the small square has no wind slot; only
                    // condition, icon and temperature sizes go in.
                    SmallSquareWeatherColumn(d.sectionGap, data, d.conditionFont, isDaytime, d.iconSize, d.iconGap, temp, d.tempFont)
                }
            }

            AdaptiveWeatherTier.CompactSquare -> {
                // Same dimens as SmallSquare; only the arrangement differs: icon and temperature
                // row, a section gap, then condition beside wind.
                val d = AdaptiveSquareDimens(minOf(width, height))
                AdaptiveSquareColumn(d) {
                    Row(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CompactSquareWeatherIconRow(data, isDaytime, d.iconSize, d.iconGap, temp, d.tempFont)
                    }
                    Spacer(GlanceModifier.height(d.sectionGap))
                    Row(
                        modifier = GlanceModifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CompactSquareConditionRow(data, d.conditionFont, isDaytime, d.windIconSize, windDisplay, d.windFont)
                    }
                }
            }

            AdaptiveWeatherTier.Square -> {
                // Icon and gap go in as plain floats via .value, and the helper returns a
                // row-scoped lambda invoked with this row's scope.
                val d = AdaptiveSquareDimens(minOf(width, height))
                AdaptiveSquareColumn(d) {
                    Row(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalAlignment = Alignment.CenterVertically,
                        content = {
                            SquareWeatherLayoutRow(data, isDaytime, d.iconSize.value, d.iconGap.value, temp, d.tempFont)
                                .invoke(this)
                        },
                    )
                    Spacer(GlanceModifier.height(d.sectionGap))
                    // Stacks when height ≥ width: 170 × 170 and 170 × 230 put the wind under the
                    // condition, while 230 × 170 keeps them on one row.
                    if (adaptiveSquareStacksWind(width, height)) {
                        // Stacked, the condition has its own line and may wrap to two.
                        Text(
                            text = data.current.condition,
                            maxLines = 2,
                            style = TextStyle(
                                color = ColorProvider(Color.White),
                                fontSize = d.conditionFont,
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                        Spacer(GlanceModifier.height(d.windGap))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            SquareWindClampRowContent(isDaytime, d.windIconSize, d.minDimension, windDisplay, d.windFont)
                        }
                    } else {
                        Row(
                            modifier = GlanceModifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SquareConditionRowContent(data, d.conditionFont, isDaytime, d.windIconSize, windDisplay, d.windFont)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Mirrors AdaptiveWeatherWidgetContent tier by tier without weather data, taking only the location
 * name and a background style that defaults to colored.
 */
@Composable
fun AdaptiveWeatherLoadingContent(
    context: Context,
    locationName: String?,
    backgroundStyle: String = "colored",
) {
    val size = LocalSize.current
    val width = size.width.value
    val height = size.height.value

    // No forecast yet: the background is the style's daytime partly-cloudy look.
    AdaptiveWeatherShell(context, resolveWidgetLoadingBackgroundColor(backgroundStyle)) {
        when (resolveAdaptiveWeatherTier(width, height)) {
            AdaptiveWeatherTier.Strip -> if (height < ADAPTIVE_THIN_STRIP_MAX_HEIGHT_DP) {
                val d = AdaptiveThinStripDimens(height)
                // Placeholder icons are fixed to their daytime variants whatever the time.
                val placeholderIcon = WeatherWidgetIconRegistry.resolve("partly-cloudy", true)
                val windIconRes = WeatherWidgetIconRegistry.resolve("wind", true).drawableResId
                Row(
                    modifier = GlanceModifier.fillMaxSize().padding(horizontal = d.padH),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = GlanceModifier.defaultWeight(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ThinStripLoadingLabelColumnContent(locationName, d.labelSp, d.showCondition, d.condSp)
                    }
                    Spacer(GlanceModifier.width(d.sectionGap))
                    ThinStripLoadingIconRowContent(placeholderIcon, d.iconSize, d.tempSp)
                    // The same 240 dp width test as the data layout, so both show or drop the wind
                    // slot at the same widths.
                    if (adaptiveThinStripShowsWind(width)) {
                        Spacer(GlanceModifier.width(d.sectionGap))
                        ThinStripLoadingWindRowContent(windIconRes, d.windIconSize, height, d.windSp)
                    }
                }
            } else {
                val d = AdaptiveWideStripDimens(width, height)
                Row(
                    modifier = GlanceModifier.fillMaxSize().padding(horizontal = d.padH, vertical = d.padV),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = GlanceModifier.defaultWeight(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        WideStripLoadingPlaceholderText(locationName, d.titleFont, d.conditionFont)
                    }
                    Spacer(GlanceModifier.width(8.dp))
                    Column(horizontalAlignment = Alignment.End) {
                        WideStripLoadingPlaceholderColumn(d.tempFont, d.windIconSize, d.windFont)
                    }
                }
            }

            AdaptiveWeatherTier.SmallSquare -> {
                val d = AdaptiveSquareDimens(minOf(width, height))
                AdaptiveSquareColumn(d) {
                    SmallSquareLoadingColumn(d.sectionGap, d.conditionFont, d.iconSize, d.iconGap, d.tempFont)
                }
            }

            AdaptiveWeatherTier.CompactSquare -> {
                val d = AdaptiveSquareDimens(minOf(width, height))
                AdaptiveSquareColumn(d) {
                    // CompactSquare loading reuses the side-by-side square placeholder and passes
                    // the widget size along.
                    AdaptiveSquareLoadingPlaceholder(d, size)
                }
            }

            AdaptiveWeatherTier.Square -> {
                val d = AdaptiveSquareDimens(minOf(width, height))
                AdaptiveSquareColumn(d) {
                    // The same height ≥ width test as the data Square, so loading and data stack
                    // the wind at the same sizes.
                    if (adaptiveSquareStacksWind(width, height)) {
                        Row(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalAlignment = Alignment.CenterVertically,
                            content = {
                                SquareLoadingPlaceholderTempRow(d.iconSize.value, d.iconGap.value, d.tempFont).invoke(this)
                            },
                        )
                        Spacer(GlanceModifier.height(d.sectionGap))
                        // Unlike the stacked condition in the data layout, this placeholder keeps
                        // to one line.
                        Text(
                            text = "Loading weather",
                            maxLines = 1,
                            style = TextStyle(
                                color = ColorProvider(Color.White),
                                fontSize = d.conditionFont,
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                        Spacer(GlanceModifier.height(d.windGap))
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            content = {
                                SquareLoadingPlaceholderMinWindRow(d.windIconSize.value, d.minDimension, d.windFont).invoke(this)
                            },
                        )
                    } else {
                        AdaptiveSquareLoadingPlaceholder(d, size)
                    }
                }
            }
        }
    }
}

/**
 * Padded, centred column holding a square tier's rows.
 */
@Composable
private fun AdaptiveSquareColumn(
    d: AdaptiveSquareDimens,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Supplies the padding and centring on both axes; content runs in this column's scope, which
    // the ColumnScope helpers rely on.
    Column(
        modifier = GlanceModifier.fillMaxSize().padding(d.padding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/**
 * Loading twin of the condition-beside-wind square rows.
 */
@Composable
private fun ColumnScope.AdaptiveSquareLoadingPlaceholder(d: AdaptiveSquareDimens, size: DpSize) {
    // Converts the Dp sizes to floats with .value and always asks for the wind row; the returned
    // column-scoped lambda is invoked with this scope.
    SquareLoadingPlaceholderColumn(
        sectionGap = d.sectionGap.value,
        showWindRow = true,
        size = size,
        conditionFont = d.conditionFont,
        iconSize = d.iconSize.value,
        iconGap = d.iconGap.value,
        tempFont = d.tempFont,
        windIconSize = d.windIconSize.value,
        windFont = d.windFont,
    ).invoke(this)
}
