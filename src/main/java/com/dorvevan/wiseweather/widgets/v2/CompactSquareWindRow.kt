/*
 * Shows the wind reading as a fixed wind icon, a 4 dp gap, and then the caller-formatted
 * windDisplay string on one line.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

@Composable
internal fun androidx.glance.layout.RowScope.CompactSquareWindRow(
    isDaytime: Boolean,
    windIconSize: Dp,
    windDisplay: String,
    windFont: androidx.compose.ui.unit.TextUnit,
) {
    // The category is always "wind" whatever the weather; only isDaytime and the size come from
    // the caller.
    WeatherIconImage(
        category = "wind",
        isDaytime = isDaytime,
        sizeDp = windIconSize,
        contentDescription = "Wind",
    )
    androidx.glance.layout.Spacer(modifier = GlanceModifier.width(4.dp))
    // The 0.9 alpha makes the wind value slightly dimmer than the pure white condition text beside
    // it in CompactSquareConditionRow.
    Text(
        text = windDisplay,
        style = TextStyle(
            color = ColorProvider(Color.White.copy(alpha = 0.9f)),
            fontSize = windFont,
            fontWeight = androidx.glance.text.FontWeight.Medium,
        ),
        maxLines = 1,
    )
}
