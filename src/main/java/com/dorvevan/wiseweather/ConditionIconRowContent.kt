/*
 * Draws the current-weather icon followed by the current temperature inside a Row, and is invoked
 * by ConditionColumnContent with that Row's scope. The drawable is chosen from the current icon
 * code and the day or night flag.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.RowScope
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.unit.ColorProvider

class ConditionIconRowContent(
  private val data: WidgetWeatherData,
  private val isDaytime: Boolean,
  private val iconSize: Dp,
  private val currentTemp: Int,
  private val tempFontSize: TextUnit,
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(receiver: RowScope) {
                    // The condition text doubles as the image's accessibility description.
                    Image(
                      provider = ImageProvider(getWeatherIconResource(data.current.icon, isDaytime)),
                      contentDescription = data.current.condition,
                      modifier = GlanceModifier.size(iconSize)
                    )
                    // The caller's tempFontSize sets the size, with normal weight and white color
                    // fixed here.
                    CurrentTemperatureGlance(currentTemp, tempFontSize, FontWeight.Normal, ColorProvider(Color.White))
  }
}
