/*
 * Places the current-condition icon, picked by data.current.icon and isDaytime, then an iconGap
 * spacer, then the temperature in white. It follows the same sequence as
 * CompactSquareWeatherIconRow, and SmallSquareWeatherColumn calls it inside a centred Row.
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
internal fun androidx.glance.layout.RowScope.SmallSquareWeatherIconRow(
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
    // temp is passed separately rather than read from data.
    AdaptiveTemperatureText(
        temp = temp,
        fontSize = tempFont,
        color = ColorProvider(Color.White),
    )
}
