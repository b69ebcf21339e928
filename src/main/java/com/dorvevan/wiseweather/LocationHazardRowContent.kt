/*
 * Builds the header row: the location name, followed by a translucent hazard badge only when
 * data.hazard is non-null. The null check is the guard that HazardRowContent's !! depends on.
 * hazardFontSize is only passed through to the badge, while locationFontSize sizes both the city
 * name and the hazard name inside it.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

class LocationHazardRowContent(
  private val data: WidgetWeatherData,
  private val locationFontSize: TextUnit,
  private val hazardFontSize: TextUnit,
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(receiver: RowScope) {
                // At 0.95 alpha the name is slightly dimmer than the pure white used elsewhere.
                Text(
                  text = data.location.name,
                  style = TextStyle(
                    color = ColorProvider(Color.White.copy(alpha = 0.95f)),
                    fontSize = locationFontSize,
                    fontWeight = FontWeight.Bold
                  )
                )

                // When hazard is null, the whole badge is skipped, including any positive
                // additionalHazardsCount, because the count is drawn only inside this box.
                if (data.hazard != null) {
                  // The 8.dp gap separates the city name from the badge.
                  Spacer(modifier = GlanceModifier.width(8.dp))
                  // Hazard box
                  Box(
                    modifier = GlanceModifier
                      .background(ColorProvider(Color.White.copy(alpha = 0.15f)))
                      .padding(horizontal = 6.dp, vertical = 3.dp),
                    content = HazardBoxContent(hazardFontSize, data, locationFontSize)
                  )
                }
  }
}
