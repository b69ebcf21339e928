/*
 * Draws the current weather icon next to the temperature, separated by iconGap, and leaves
 * alignment to the caller's Row. The icon is chosen from data.current.icon and isDaytime, and the
 * condition text serves as its content description.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.WidgetWeatherData

@Composable
internal fun androidx.glance.layout.RowScope.CompactSquareWeatherIconRow(
    data: WidgetWeatherData,
    isDaytime: Boolean,
    iconSize: Dp,
    iconGap: Dp,
    temp: Int,
    tempFont: androidx.compose.ui.unit.TextUnit,
) {
    WeatherIconImage(
        category = data.current.icon,
        isDaytime = isDaytime,
        sizeDp = iconSize,
        contentDescription = data.current.condition,
    )
    androidx.glance.layout.Spacer(modifier = GlanceModifier.width(iconGap))
    // temp arrives as its own parameter rather than being read from data, so the caller decides
    // which value is shown.
    AdaptiveTemperatureText(
        temp = temp,
        fontSize = tempFont,
        color = ColorProvider(Color.White),
    )
}
