/*
 * Builds the main space-weather widget body from values the caller has already prepared, passing
 * them unchanged to KpSection and MetricsColumn. invoke emits a top-aligned header column and then
 * a full-size box whose only child is the metrics block, so both land as siblings in the caller's
 * container.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth

internal class SpaceWeatherContentViewContent(
    private val d: SpaceSmallDimens,
    private val refreshAction: Action,
    private val data: SpaceWeatherWidgetData,
    private val shouldStackLabel: Boolean,
    private val severityLabel: String,
    private val windValue: String,
    private val bzValue: String,
    private val densityValue: String,
) {
    @Composable
    operator fun invoke() {
        // Header content at the top, metrics pinned to the bottom-start corner.
        Column(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Content runs with a fresh KpSection as its receiver on every composition; d, the
            // refresh action, data, the stacking flag and the severity label go only to this
            // section, while the three metric strings go only to MetricsColumn.
            with(KpSection(
                d,
                refreshAction,
                data,
                shouldStackLabel,
                severityLabel
            )) { Content() }
        }
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.BottomStart
        ) {
            MetricsColumn(
                d,
                windValue,
                bzValue,
                densityValue
            ).Content()
        }
    }
}
