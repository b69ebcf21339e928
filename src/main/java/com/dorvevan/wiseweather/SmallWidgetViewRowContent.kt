/*
 * Draws the icon-and-temperature row of the small widget. The row holds a weather icon chosen by
 * getWeatherIconResource from the current icon code and the day/night flag, a gap of iconTempGap,
 * and the current temperature drawn by CurrentTemperatureGlance in white at normal weight. It
 * implements (RowScope) -> Unit, so SmallWidgetViewColumnContent can build it from the values it
 * holds and invoke it with the Row's scope.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.unit.ColorProvider

/**
 * Inner composable function for the Row in SmallWidgetView
 */
internal class SmallWidgetViewRowContent(
    private val data: WidgetWeatherData,
    private val isDaytime: Boolean,
    private val iconSize: androidx.compose.ui.unit.Dp,
    private val iconTempGap: androidx.compose.ui.unit.Dp,
    private val currentTemp: Int,
    private val temperatureFont: androidx.compose.ui.unit.TextUnit
) : @Composable (RowScope) -> Unit {
    
    /**
     * The receiver is not used. The condition text also serves as the image's content description,
     * so accessibility services read the weather condition rather than a resource name.
     */
    @Composable
    override fun invoke(receiver: RowScope) {
        // Icon at the far left
            Image(
                provider = ImageProvider(getWeatherIconResource(data.current.icon, isDaytime)),
                contentDescription = data.current.condition,
                modifier = GlanceModifier.size(iconSize)
            )

            // Small gap between icon and temperature
            Spacer(modifier = GlanceModifier.width(iconTempGap))

            // Large current temperature
            CurrentTemperatureGlance(
                temp = currentTemp,
                fontSize = temperatureFont,
                fontWeight = FontWeight.Normal,
                color = ColorProvider(Color.White)
            )
    }
}
