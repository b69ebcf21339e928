/*
 * Loaded-data counterpart of the placeholder icon rows. The icon comes from data.current.icon and
 * isDaytime, and data.current.condition serves as its description. After a gap of iconGap dp, the
 * real temperature is shown in white at tempFont.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider

import com.dorvevan.wiseweather.WidgetWeatherData

internal class SquareWeatherLayoutRow(
    private val data: WidgetWeatherData,
    private val isDaytime: Boolean,
    private val iconSize: Float,
    private val iconGap: Float,
    private val temp: Int,
    private val tempFont: TextUnit
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The condition text becomes the icon's content description, so accessibility services
        // announce the current condition.
        WeatherIconImage(
            category = data.current.icon,
            isDaytime = isDaytime,
            sizeDp = iconSize.dp,
            contentDescription = data.current.condition
        )
        Spacer(GlanceModifier.width(iconGap.dp))
        // temp comes in as its own constructor argument rather than being read from data, so the
        // caller decides which value is shown.
        AdaptiveTemperatureText(temp, tempFont, ColorProvider(Color.White))
    }
}
