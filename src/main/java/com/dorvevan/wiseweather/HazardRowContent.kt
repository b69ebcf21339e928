/*
 * Lays out the inside of the hazard badge: a warning glyph, the primary hazard name and an
 * optional dimmed overflow count. It gets RowScope from the Row built by HazardBoxContent, and
 * that Row sits in the Box that LocationHazardRowContent adds only when a hazard exists. The
 * hazard name uses locationFontSize rather than hazardFontSize, so it matches the city name beside
 * it.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * HazardRowContent — hazard badge row shown inline next to the city name:
 * warning icon + hazard type + "+N" overflow count.
 */
class HazardRowContent(
  private val hazardFontSize: TextUnit,
  private val data: WidgetWeatherData,
  private val locationFontSize: TextUnit,
) : @Composable (RowScope) -> Unit {
  /**
   * The hazard name is read with !!, so this must run only when data.hazard is non-null. A null
   * there would throw NullPointerException during composition, and the null check in
   * LocationHazardRowContent is what prevents it.
   */
  @Composable
  override fun invoke(receiver: RowScope) {
                    // Warning icon
                    Text(
                      text = "⚠",
                      style = TextStyle(
                        color = ColorProvider(Color.White),
                        fontSize = hazardFontSize
                      )
                    )

                    // The same 3.dp gap separates the glyph, the name and the count.
                    Spacer(modifier = GlanceModifier.width(3.dp))

                    // Primary hazard type (e.g. Wind Advisory)
                    Text(
                      text = data.hazard!!,
                      style = TextStyle(
                        color = ColorProvider(Color.White),
                        fontSize = locationFontSize,
                        fontWeight = FontWeight.Bold
                      )
                    )

                    // Overflow count if there are additional hazards
                    if (data.additionalHazardsCount > 0) {
                      // A count of 2 appends "+2" in a fixed 10.sp font at 0.8 alpha. A zero or
                      // negative count draws neither this spacer nor the text.
                      Spacer(modifier = GlanceModifier.width(3.dp))
                      Text(
                        text = "+${data.additionalHazardsCount}",
                        style = TextStyle(
                          color = ColorProvider(Color.White.copy(alpha = 0.8f)),
                          fontSize = 10.sp,
                          fontWeight = FontWeight.Bold
                        )
                      )
                    }
  }
}
