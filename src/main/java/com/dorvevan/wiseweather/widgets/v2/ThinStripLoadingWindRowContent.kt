/*
 * Draws the loading version of the thin strip's wind row. It shows the wind icon from a raw
 * drawable resource, a height-scaled gap, and the fixed bold text "Updating...".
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
internal fun RowScope.ThinStripLoadingWindRowContent(
    windIconRes: Int,
    windIconSize: Dp,
    h: Float,
    windSp: TextUnit,
) {
    ThinStripRasterIcon(windIconRes, windIconSize, "Wind")
    // The gap is h times 0.065, passed to clamp with bounds 3 and 8. For example, an h of 80 gives
    // 5.2 dp.
    Spacer(modifier = GlanceModifier.width(clamp(h * 0.065f, 3f, 8f).dp))
    Text(
        text = "Updating...",
        style = TextStyle(
            color = ColorProvider(Color.White),
            fontSize = windSp,
            fontWeight = FontWeight.Bold,
        ),
        maxLines = 1,
    )
}
