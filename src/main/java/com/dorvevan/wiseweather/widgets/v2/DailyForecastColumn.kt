/*
 * Draws one day's cell of the forecast row as a top-down stack: a shortened day label, a spacer,
 * the condition icon, an optional precipitation line, the high, and then either the low or an
 * empty gap. ForecastRowContent resolves the icon spec and rounds the precipitation value, then
 * calls this inside a weighted Column once per day, for at most four days. A blank text line or a
 * placeholder spacer stands in for a missing value, so a cell without that value still reserves
 * its height.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import com.dorvevan.wiseweather.ForecastDay
import com.dorvevan.wiseweather.WidgetUnitPreferences
import com.dorvevan.wiseweather.displayTempFromF

/**
 * Receives the icon already resolved and the precipitation already rounded, so this function only
 * lays out text and images.
 */
@Composable
internal fun ColumnScope.DailyForecastColumn(
    day: ForecastDay,
    dimens: MediumHourlyDimens,
    hourGapAfterLabel: Dp,
    dayIcon: WeatherWidgetIconRegistry.IconSpec,
    showHourlyPrecip: Boolean,
    roundedPrecip: Int,
    prefs: WidgetUnitPreferences,
) {
                                // "Today" and "Tonight" are shown whole, and any other name is cut
                                // to its first three characters, so "Wednesday" becomes "Wed".
                                Text(
                                    text = when (day.dayOfWeek) {
                                        "Today", "Tonight" -> day.dayOfWeek
                                        else -> day.dayOfWeek.take(3)
                                    },
                                    maxLines = 1,
                                    style = TextStyle(
                                        color = ColorProvider(Color.White),
                                        fontSize = dimens.hourLabelSp,
                                        fontWeight = FontWeight.Medium,
                                    ),
                                )
                                // hourGapAfterLabel comes from the caller, so daily and hourly
                                // cells share the same spacing between label and icon.
                                Spacer(modifier = GlanceModifier.height(hourGapAfterLabel))
                                Image(
                                    provider = ImageProvider(dayIcon.drawableResId),
                                    contentDescription = day.condition,
                                    modifier = GlanceModifier.size(dimens.hourIcon),
                                )
                                // The threshold tests the raw day.precipChance but prints the
                                // caller's rounded value: a raw 15 passes and shows as 20%, while
                                // a raw 14 gives a single space that still takes up a text line.
                                if (showHourlyPrecip) {
                                    // Chance is only printed above 14%, otherwise a blank line
                                    Text(
                                        text = if (day.precipChance > 14) "${roundedPrecip}%" else " ",
                                        maxLines = 1,
                                        style = TextStyle(
                                            color = ColorProvider(Color.White),
                                            fontSize = dimens.precipSp,
                                            fontWeight = FontWeight.Medium,
                                        ),
                                    )
                                }
                                Text(
                                    text = "${displayTempFromF(day.high, prefs)}°",
                                    maxLines = 1,
                                    style = TextStyle(
                                        color = ColorProvider(Color.White),
                                        fontSize = dimens.hourTempSp,
                                        fontWeight = FontWeight.Normal,
                                    ),
                                )
                                // When low is null, a spacer of dimens.forecastLowPlaceholder
                                // height takes its place; when a low is present it is drawn at 65%
                                // opacity and 2sp smaller than the high, so 14sp becomes 12sp.
                                day.low?.let { low ->
                                    Text(
                                        text = "${displayTempFromF(low, prefs)}°",
                                        maxLines = 1,
                                        style = TextStyle(
                                            color = ColorProvider(Color.White.copy(alpha = 0.65f)),
                                            fontSize = (dimens.hourTempSp.value - 2f).sp,
                                            fontWeight = FontWeight.Normal,
                                        ),
                                    )
                                } ?: Spacer(modifier = GlanceModifier.height(dimens.forecastLowPlaceholder))
}
