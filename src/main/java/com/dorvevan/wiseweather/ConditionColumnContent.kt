/*
 * Renders the current-conditions column of the widget: an icon-and-temperature row, then the
 * condition text, a feels-like line and a wind line. The class is itself a composable lambda over
 * ColumnScope, so a caller passes an instance as a Column's content. Every value arrives through
 * the constructor; the only text built here is the feels-like string and the wind string from
 * formatWindDisplay. The icon row is delegated to ConditionIconRowContent, which is created and
 * invoked at once with the Row's own scope.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

class ConditionColumnContent(
  private val data: WidgetWeatherData,
  private val conditionFontSize: TextUnit,
  private val feelsLikeDisplay: Int,
  private val unitPrefs: WidgetUnitPreferences,
  private val isDaytime: Boolean,
  private val iconSize: Dp,
  private val currentTemp: Int,
  private val tempFontSize: TextUnit,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(receiver: ColumnScope) {
                // Current weather icon + current temperature
                Row(
                  verticalAlignment = Alignment.CenterVertically,
                  content = { ConditionIconRowContent(data, isDaytime, iconSize, currentTemp, tempFontSize)(this) }
                )

                // The condition text may wrap to two lines, while the feels-like and wind lines
                // below are capped at one.
                Text(
                  text = data.current.condition,
                  style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = conditionFontSize,
                    fontWeight = FontWeight.Bold
                  ),
                  maxLines = 2
                )

                Spacer(modifier = GlanceModifier.height(2.dp))

                // feelsLikeDisplay is printed as given and only the unit letter comes from
                // unitPrefs, so 72 with a letter of F renders "Feels 72°F".
                Text(
                  text = "Feels ${feelsLikeDisplay}°${unitPrefs.temperatureUnitLetter()}",
                  style = TextStyle(
                    color = ColorProvider(Color.White.copy(alpha = 0.7f)),
                    fontSize = 13.sp
                  ),
                  maxLines = 1
                )

                // Speed, direction and unit preferences are combined into one string by
                // formatWindDisplay.
                Text(
                  text = formatWindDisplay(data.current.windSpeed, data.current.windDirection, unitPrefs),
                  style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                  ),
                  maxLines = 1
                )
  }
}
