/*
 * Fills the forecast row with up to four equally weighted columns, using hourly data when
 * showHourlyForecast is set and otherwise daily data when showDailyForecast is set; with both
 * flags off nothing is emitted. For each entry it resolves the icon spec, and for days it also
 * rounds the precipitation chance, before handing the cell contents to HourlyForecastColumn or
 * DailyForecastColumn. The same dimens, label gap and unit preferences reach every cell.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding

import com.dorvevan.wiseweather.WidgetUnitPreferences
import com.dorvevan.wiseweather.WidgetWeatherData
import com.dorvevan.wiseweather.WidgetWeatherDataFetcher

import kotlin.math.roundToInt

@Composable
internal fun RowScope.ForecastRowContent(
    showHourlyForecast: Boolean,
    data: WidgetWeatherData,
    showDailyForecast: Boolean,
    dimens: MediumHourlyDimens,
    hourGapAfterLabel: Dp,
    showHourlyPrecip: Boolean,
    prefs: WidgetUnitPreferences,
    showHourlyWind: Boolean,
) {
                        // Hourly takes precedence when both flags are true, so the daily branch
                        // runs only when showHourlyForecast is false.
                        if (showHourlyForecast) {
                            // take(4) caps the row at four columns; a shorter list just yields
                            // fewer columns, and defaultWeight splits the row width equally among
                            // the ones drawn.
                            data.hourly.take(4).forEach { hour ->
                                val isDay = resolveHourIsDaytime(data, hour.time)
                                val appIcon = WidgetWeatherDataFetcher.mapHourlyConditionToAppIcon(
                                    hour.condition,
                                    isDay,
                                )
                                val hourIcon = WeatherWidgetIconRegistry.resolve(appIcon, isDay)
                                Column(
                                    modifier = GlanceModifier
                                        .defaultWeight()
                                        .padding(horizontal = dimens.hourColPadH),
                                    verticalAlignment = Alignment.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    HourlyForecastColumn(
                                        hour,
                                        dimens,
                                        hourGapAfterLabel,
                                        hourIcon,
                                        showHourlyPrecip,
                                        prefs,
                                        showHourlyWind,
                                    )
                                }
                            }
                        } else if (showDailyForecast) {
                            // Daily icons are always resolved with the daytime flag set to true,
                            // and the showHourlyPrecip flag also controls the daily precipitation
                            // line.
                            data.forecast.take(4).forEach { day ->
                                val dayIcon = WeatherWidgetIconRegistry.resolve(day.icon, true)
                                // Rounded to the nearest 10%
                                val roundedPrecip = ((day.precipChance / 10.0).roundToInt()) * 10
                                Column(
                                    modifier = GlanceModifier
                                        .defaultWeight()
                                        .padding(horizontal = dimens.hourColPadH),
                                    verticalAlignment = Alignment.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    DailyForecastColumn(
                                        day,
                                        dimens,
                                        hourGapAfterLabel,
                                        dayIcon,
                                        showHourlyPrecip,
                                        roundedPrecip,
                                        prefs,
                                    )
                                }
                            }
                        }
}
