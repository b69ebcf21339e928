/*
 * Wraps MetricRows in a full-width Column so that its ColumnScope Content has a scope to run in,
 * passing the dimensions and the three value strings through unchanged.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxWidth

/**
 * Full-width, bottom-aligned column holding [MetricRows].
 */
internal class MetricsColumn(
    private val d: SpaceSmallDimens,
    private val windValue: String,
    private val bzValue: String,
    private val densityValue: String,
) {
    @Composable
    fun Content() {
        // Bottom alignment has an effect only when a parent gives this column more height than its
        // rows need, because fillMaxWidth sizes the width alone.
        Column(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            with(MetricRows(d, windValue, bzValue, densityValue)) { Content() }
        }
    }
}
