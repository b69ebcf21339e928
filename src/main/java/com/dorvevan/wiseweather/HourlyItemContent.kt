/*
 * Renders one hourly forecast cell as a vertical stack of hour label, condition icon, optional
 * precipitation chance and temperature. The icon is resolved in three steps. isHourDaytime decides
 * day or night for this hour from its time, the location's coordinates, the forecast time zone and
 * the widget-wide isDaytime flag. WidgetWeatherDataFetcher.mapHourlyConditionToAppIcon then turns
 * the hourly condition text into an app icon code, and getWeatherIconResource resolves that code
 * to a drawable. The same per-hour flag is fed to both calls, so the mapped code and the chosen
 * resource agree.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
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

class HourlyItemContent(
  private val hour: HourlyForecast,
  private val data: WidgetWeatherData,
  private val isDaytime: Boolean,
  private val unitPrefs: WidgetUnitPreferences,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(receiver: ColumnScope) {
                        // The hour label is shown verbatim as supplied by the forecast.
                        Text(
                          text = hour.hourLabel,
                          style = TextStyle(
                            color = ColorProvider(Color.White),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                          )
                        )
                        Spacer(modifier = GlanceModifier.height(2.dp))
                        // The flag is computed separately for each hour, so one cell's icon can
                        // differ from the widget-wide isDaytime.
                        val hourIsDaytime = isHourDaytime(hour.time, data.location.latitude, data.location.longitude, isDaytime, data.forecastTimeZone)
                        val mappedIcon = WidgetWeatherDataFetcher.mapHourlyConditionToAppIcon(hour.condition, hourIsDaytime)
                        // The icon size is a fixed 36.dp, independent of the current-conditions
                        // iconSize.
                        Image(
                          provider = ImageProvider(getWeatherIconResource(mappedIcon, hourIsDaytime)),
                          contentDescription = hour.condition,
                          modifier = GlanceModifier.size(36.dp)
                        )
                        Spacer(modifier = GlanceModifier.height(1.dp))
                        // Precipitation chance only above 14%; otherwise keep the row height with a spacer
                        if (hour.precipChance > 14) {
                          Text(
                            text = "${hour.precipChance}%",
                            style = TextStyle(
                              color = ColorProvider(Color(0xFF66B2FF)),
                              fontSize = 12.sp,
                              fontWeight = FontWeight.Medium
                            ),
                            maxLines = 1
                          )
                        } else {
                          // The 14.dp spacer keeps every cell roughly the same height, so icons
                          // and temperatures stay aligned across the row. For example, a chance of
                          // 14 shows only the spacer and 15 shows "15%".
                          Spacer(modifier = GlanceModifier.height(14.dp))
                        }
                        Spacer(modifier = GlanceModifier.height(1.dp))
                        // hour.temperature goes through displayTempFromF with unitPrefs, and only
                        // a degree sign is appended, with no unit letter.
                        Text(
                          text = "${displayTempFromF(hour.temperature, unitPrefs)}°",
                          style = TextStyle(
                            color = ColorProvider(Color.White),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal
                          ),
                          maxLines = 1
                        )
  }
}
