/*
 * Draws a fixed partly-cloudy daytime icon, a gap of iconGap dp, and a white "--°" placeholder in
 * tempFont. The output is identical to SquareLoadingPlaceholderIconRow, so a change to one must be
 * copied to the other.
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

internal class SquareLoadingPlaceholderTempRow(
    private val iconSize: Float,
    private val iconGap: Float,
    private val tempFont: TextUnit
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        WeatherIconImage(
            category = "partly-cloudy",
            isDaytime = true,
            sizeDp = iconSize.dp,
            contentDescription = "Weather"
        )
        Spacer(GlanceModifier.width(iconGap.dp))
        AdaptiveTemperaturePlaceholderText("--°", tempFont, ColorProvider(Color.White))
    }
}
