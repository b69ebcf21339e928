/*
 * Fills the hazard Box in LocationHazardRowContent with a vertically centered Row and passes all
 * three constructor values straight to HazardRowContent. The Box takes a plain composable lambda,
 * so this class wraps the RowScope content in that shape.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.TextUnit
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row

class HazardBoxContent(
  private val hazardFontSize: TextUnit,
  private val data: WidgetWeatherData,
  private val locationFontSize: TextUnit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
                    Row(
                      verticalAlignment = Alignment.CenterVertically,
                      content = HazardRowContent(hazardFontSize, data, locationFontSize)
                    )
  }
}
