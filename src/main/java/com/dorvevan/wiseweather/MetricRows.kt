/*
 * Draws a faint full-width rule, then three label/value/unit rows for speed, Bz and density.
 * Values arrive as preformatted strings and are shown as given, while the units are fixed literals
 * here. Content extends ColumnScope, so it must run inside a Column, as MetricsColumn does.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.unit.ColorProvider

/**
 * Full-width divider + three metric data rows (Speed / Bz / Density).
 */
internal class MetricRows(
    private val d: SpaceSmallDimens,
    private val windValue: String,
    private val bzValue: String,
    private val densityValue: String,
) {
    @Composable
    fun ColumnScope.Content() {
        // An empty Box with a fixed 1.dp height and a background serves as the divider, and alpha
        // 0.2 keeps it faint.
        Box(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ColorProvider(Color.White.copy(alpha = 0.2f)))
        ) {}

        Spacer(modifier = GlanceModifier.height(d.dividerPad))

        SpaceWeatherDataRow("Speed", windValue, "km/s", d.metricValueFont, d.metricLabelFont, d.metricUnitFont)
        // Gaps go only between rows, so three rows get two gaps and nothing follows the last one.
        Spacer(modifier = GlanceModifier.height(d.metricRowGap))
        SpaceWeatherDataRow("Bz", bzValue, "nT", d.metricValueFont, d.metricLabelFont, d.metricUnitFont)
        Spacer(modifier = GlanceModifier.height(d.metricRowGap))
        SpaceWeatherDataRow("Density", densityValue, "p/cm\u00B3", d.metricValueFont, d.metricLabelFont, d.metricUnitFont)
    }
}
