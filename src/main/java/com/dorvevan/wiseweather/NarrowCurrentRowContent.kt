/*
 * Builds the single row of the narrow widget: a weather icon, a flexible middle column and the
 * current temperature at the end. The icon resource comes from getWeatherIconResource using the
 * current icon code and isDaytime, and the condition text doubles as its content description. The
 * middle column carries the weight, so the icon and the temperature keep their natural widths. Its
 * contents are delegated to NarrowLocationColumnContent.
 */
package com.dorvevan.wiseweather

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.unit.ColorProvider

/**
 * Narrow widget row.
 * Row with: [Icon] [Location/Condition/Hi/Lo] [Temperature]
 */
internal class NarrowCurrentRowContent(
    private val data: WidgetWeatherData,
    private val isDaytime: Boolean,
    private val iconSize: Dp,
    private val gap: Dp,
    private val currentTemp: Int,
    private val tempFont: TextUnit,
    private val locationFont: TextUnit,
    private val conditionFont: TextUnit,
    private val highDisplay: Int,
    private val lowDisplay: Int,
    private val hiLoFont: TextUnit,
    private val scale: Float
) {
    /**
     * Children go left to right. Because only the middle column takes weight, a long location or
     * condition is cut to one line there instead of pushing the temperature out of view.
     */
    @androidx.compose.runtime.Composable
    operator fun RowScope.invoke() {
        // Weather icon
        Image(
            provider = ImageProvider(getWeatherIconResource(data.current.icon, isDaytime)),
            contentDescription = data.current.condition,
            modifier = GlanceModifier.size(iconSize)
        )

        // The icon-to-text gap is used exactly as the caller supplies it; scale is not applied
        // here.
        Spacer(modifier = GlanceModifier.width(gap))

        // Location, condition, hi/lo
        Column(
            modifier = GlanceModifier.defaultWeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.Start
        ) {
            // Forwarded values include scale, which that column uses only to size the spacing in
            // the high/low row.
            NarrowLocationColumnContent(
                data = data,
                locationFont = locationFont,
                conditionFont = conditionFont,
                highDisplay = highDisplay,
                lowDisplay = lowDisplay,
                hiLoFont = hiLoFont,
                scale = scale
            ).run { invoke() }
        }

        // Current temperature
        CurrentTemperatureGlance(
            temp = currentTemp,
            fontSize = tempFont,
            fontWeight = FontWeight.Normal,
            color = ColorProvider(Color.White)
        )
    }
}
