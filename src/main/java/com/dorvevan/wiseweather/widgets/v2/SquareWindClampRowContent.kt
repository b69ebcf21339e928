/*
 * Draws the wind icon followed by the wind reading. The gap between them scales with the widget's
 * smaller side, unlike the fixed 4 dp gap in SquareWindRowContent.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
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

@Composable
internal fun RowScope.SquareWindClampRowContent(
    isDaytime: Boolean,
    windIconSize: Dp,
    minDimension: Float,
    windDisplay: String,
    windFont: TextUnit,
) {
    WeatherIconImage("wind", isDaytime, windIconSize, "Wind")
    // The gap is minDimension times 0.024, passed to clamp with bounds 4 and 8. For example, a
    // minDimension of 250 gives 6.0 dp, which lies inside those bounds.
    Spacer(modifier = GlanceModifier.width(clamp(minDimension * 0.024f, 4f, 8f).dp))
    Text(
        text = windDisplay,
        maxLines = 1,
        style = TextStyle(
            color = ColorProvider(Color.White.copy(alpha = 0.9f)),
            fontSize = windFont,
            fontWeight = FontWeight.Medium,
        ),
    )
}
