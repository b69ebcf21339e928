/*
 * Draws a wind icon followed by an "Updating..." status in white at 90% opacity. The gap between
 * them is scaled from minDimension instead of being fixed.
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
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal class SquareLoadingPlaceholderMinWindRow(
    private val windIconSize: Float,
    private val minDimension: Float,
    private val windFont: TextUnit
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        WeatherIconImage(
            category = "wind",
            isDaytime = true,
            sizeDp = windIconSize.dp,
            contentDescription = "Wind"
        )
        // The gap is 2% of minDimension, passed to clamp with bounds 4 and 6. For example, a
        // minDimension of 250 gives 5, which lies within those bounds.
        Spacer(GlanceModifier.width(clamp(minDimension * 0.02f, 4f, 6f).dp))
        Text(
            text = "Updating...",
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = 0.9f)),
                fontSize = windFont,
                fontWeight = FontWeight.Medium
            ),
            maxLines = 1
        )
    }
}
