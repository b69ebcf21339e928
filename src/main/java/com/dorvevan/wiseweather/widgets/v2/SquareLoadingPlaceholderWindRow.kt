/*
 * Draws a wind icon, a fixed 4 dp gap, and an "Updating..." status in white at 90% opacity, using
 * the sizes passed in. SquareLoadingPlaceholderConditionRow places this inside its nested row.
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

internal class SquareLoadingPlaceholderWindRow(
    private val windIconSize: Float,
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
        // This gap is always 4 dp, whereas SquareLoadingPlaceholderMinWindRow scales its gap from
        // minDimension.
        Spacer(GlanceModifier.width(4.dp))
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
