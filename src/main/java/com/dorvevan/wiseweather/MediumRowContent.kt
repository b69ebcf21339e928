/*
 * Fills the medium widget's main row from left to right: a fixed-width severity column, a spacer,
 * a 1dp translucent white divider, a matching spacer, then the forecast column. Only the forecast
 * column is weighted, so it takes whatever width the fixed parts leave. Both spacers use
 * d.dividerSpace, which keeps the divider centred between the two blocks, and every child fills
 * the row's height, so the line runs the full height.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider

/**
 * Takes the severity label, the stacking flag and the forecast list as already decided and only
 * passes them on to the two child columns.
 */
@Composable
internal fun RowScope.MediumRowContent(
    d: SpaceMediumDimens,
    data: SpaceWeatherWidgetData,
    shouldStackLabel: Boolean,
    severityLabel: String,
    forecastToShow: List<Double>,
    refreshAction: Action
) {
    // ─── LEFT BLOCK ───────────────────────────────────────────────────────
    Column(
        modifier      = GlanceModifier.width(d.leftWidth).fillMaxHeight(),
        verticalAlignment   = Alignment.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            SeverityColumnContent(d, data, shouldStackLabel, severityLabel)
        }
    )

    // ─── Divider gap ──────────────────────────────────────────────────────
    Spacer(GlanceModifier.width(d.dividerSpace))

    // ─── VERTICAL DIVIDER ─────────────────────────────────────────────────
    Box(
        GlanceModifier
            .width(1.dp)
            .fillMaxHeight()
            .background(ColorProvider(Color.White.copy(alpha = 0.2f)))
    ) {}

    // ─── Divider gap ──────────────────────────────────────────────────────
    Spacer(GlanceModifier.width(d.dividerSpace))

    // ─── RIGHT BLOCK (Forecast — fills remaining space) ───────────────────
    Column(
        modifier = GlanceModifier
            .defaultWeight()
            .fillMaxHeight(),
        verticalAlignment   = Alignment.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            ForecastColumnContent(d, forecastToShow, refreshAction)
        }
    )
}
