/*
 * Draws a KP index bar as two Glance boxes emitted in order: a full-height translucent track, then
 * a fill whose height and color both come from kpValue. How the two boxes overlap or stack depends
 * on the container the caller places them in.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.unit.ColorProvider

internal class ForecastBarContent(
    private val barHeight: Dp,
    private val kpValue: Double
) {
    @Composable
    operator fun invoke() {
        // Background track (12% white) at full bar height.
        Box(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(barHeight)
                .background(ColorProvider(Color.White.copy(alpha = 0.12f)))
        ) {}
        // Filled portion scaled to KP out of 9, at least 4dp tall.
        val fillHeight = (barHeight.value * (kpValue / 9.0)).coerceAtLeast(4.0).dp
        // Worked example: barHeight 40dp and kp 4.5 give 40 × 0.5 = 20dp, while kp 0 gives 0,
        // which is raised to 4dp. Values above 9 are not capped, so the fill can be taller than
        // barHeight.
        Box(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(fillHeight)
                .background(ColorProvider(getKPBarColor(kpValue)))
        ) {}
    }
}
