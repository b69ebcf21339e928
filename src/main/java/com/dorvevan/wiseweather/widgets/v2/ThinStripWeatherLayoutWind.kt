/*
 * Renders the wind icon followed by the wind text as siblings in the caller's Row. The caller
 * supplies the text already formatted, and the strip height only affects the gap between the two.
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

/**
 * Wind icon + value for the thin strip; the gap between them scales with the strip height [h].
 */
@Composable
internal fun RowScope.ThinStripWeatherLayoutWind(
    windIconRes: Int,
    windIconSize: Dp,
    h: Float,
    windDisplay: String,
    windSp: TextUnit,
) {
    // The accessibility label is the fixed word "Wind" whatever the data holds.
    ThinStripRasterIcon(
        drawableRes = windIconRes,
        size = windIconSize,
        contentDescription = "Wind",
    )
    // The gap is h * 0.065 passed through clamp with the bounds 3 and 8. For example, h = 80 gives
    // 5.2 before clamping, and h = 30 gives 1.95, which is below the lower bound.
    Spacer(GlanceModifier.width(clamp(h * 0.065f, 3f, 8f).dp))
    Text(
        text = windDisplay,
        style = TextStyle(
            color = ColorProvider(Color.White),
            fontSize = windSp,
            fontWeight = FontWeight.Bold,
        ),
        maxLines = 1,
    )
}
