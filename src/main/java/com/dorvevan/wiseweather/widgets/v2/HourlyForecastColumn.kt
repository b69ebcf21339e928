/*
 * Draws one hour's cell of the forecast row from top to bottom: the hour label, a spacer, the
 * condition icon, an optional precipitation line, the temperature and a wind line.
 * ForecastRowContent resolves the icon for the hour's day or night state and calls this inside a
 * weighted Column for at most four hours. A chance below the threshold and a disabled wind line
 * are both drawn as a single space, so the cell keeps those lines' height.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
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

import com.dorvevan.wiseweather.HourlyForecast
import com.dorvevan.wiseweather.WidgetUnitPreferences
import com.dorvevan.wiseweather.displayTempFromF
import com.dorvevan.wiseweather.formatHourlyWindDisplay

@Composable
internal fun ColumnScope.HourlyForecastColumn(
    hour: HourlyForecast,
    dimens: MediumHourlyDimens,
    hourGapAfterLabel: Dp,
    hourIcon: WeatherWidgetIconRegistry.IconSpec,
    showHourlyPrecip: Boolean,
    prefs: WidgetUnitPreferences,
    showHourlyWind: Boolean,
) {
                                // hourLabel is shown exactly as given, without the three-letter
                                // cut that the daily cell applies.
                                Text(
                                    text = hour.hourLabel,
                                    maxLines = 1,
                                    style = TextStyle(
                                        color = ColorProvider(Color.White),
                                        fontSize = dimens.hourLabelSp,
                                        fontWeight = FontWeight.Medium,
                                    ),
                                )
                                Spacer(modifier = GlanceModifier.height(hourGapAfterLabel))
                                Image(
                                    provider = ImageProvider(hourIcon.drawableResId),
                                    contentDescription = hour.condition,
                                    modifier = GlanceModifier.size(dimens.hourIcon),
                                )
                                // Unlike the daily cell, the raw chance is printed unrounded, so
                                // 37 shows as 37%; when showHourlyPrecip is false the line is left
                                // out entirely rather than blanked.
                                if (showHourlyPrecip) {
                                    // Chance is only printed above 14%, otherwise a blank line
                                    Text(
                                        text = if (hour.precipChance > 14) "${hour.precipChance}%" else " ",
                                        maxLines = 1,
                                        style = TextStyle(
                                            color = ColorProvider(Color.White),
                                            fontSize = dimens.precipSp,
                                            fontWeight = FontWeight.Medium,
                                        ),
                                    )
                                }
                                // The temperature goes through displayTempFromF with the unit
                                // preferences, the same helper used for the daily high and low.
                                Text(
                                    text = "${displayTempFromF(hour.temperature, prefs)}°",
                                    maxLines = 1,
                                    style = TextStyle(
                                        color = ColorProvider(Color.White),
                                        fontSize = dimens.hourTempSp,
                                        fontWeight = FontWeight.Normal,
                                    ),
                                )
                                // The wind line is always emitted and holds a single space when
                                // showHourlyWind is false, so switching wind on or off does not
                                // change the cell's height; it is drawn at half opacity in
                                // dimens.hourWindSp.
                                Text(
                                    text = if (showHourlyWind) {
                                        // Speed, direction and preferences are all passed to
                                        // formatHourlyWindDisplay, which builds the whole string.
                                        formatHourlyWindDisplay(hour.windSpeed, hour.windDirection, prefs)
                                    } else {
                                        " "
                                    },
                                    maxLines = 1,
                                    style = TextStyle(
                                        color = ColorProvider(Color.White.copy(alpha = 0.5f)),
                                        fontSize = dimens.hourWindSp,
                                        fontWeight = FontWeight.Normal,
                                    ),
                                )
}
