/*
 * Fills the loading row with a daytime "partly-cloudy" icon and a "--°" placeholder, spaced by
 * iconGap as in SmallSquareWeatherIconRow, so the loading state matches the loaded layout.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider

@Composable
internal fun androidx.glance.layout.RowScope.SmallSquareLoadingIconRow(
    iconSize: Dp,
    iconGap: Dp,
    tempFont: androidx.compose.ui.unit.TextUnit,
) {
    WeatherIconImage(
        category = "partly-cloudy",
        isDaytime = true,
        sizeDp = iconSize,
        contentDescription = "Weather",
    )
    androidx.glance.layout.Spacer(modifier = GlanceModifier.width(iconGap))
    // The placeholder variant takes a literal string because there is no Int temperature to format
    // yet.
    AdaptiveTemperaturePlaceholderText(
        text = "--°",
        fontSize = tempFont,
        color = ColorProvider(Color.White),
    )
}
