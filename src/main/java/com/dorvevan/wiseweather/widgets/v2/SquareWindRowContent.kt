/*
 * Draws the wind icon and the wind reading side by side with a fixed 4 dp gap.
 * SquareConditionRowContent places this inside its own Row.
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
internal fun RowScope.SquareWindRowContent(
    isDaytime: Boolean,
    windIconSize: Dp,
    windDisplay: String,
    windFont: TextUnit,
) {
    WeatherIconImage("wind", isDaytime, windIconSize, "Wind")
    Spacer(modifier = GlanceModifier.width(4.dp))
    // maxLines of 1 keeps the reading on one line. The 0.9 alpha makes it slightly dimmer than the
    // pure white condition text beside it.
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
