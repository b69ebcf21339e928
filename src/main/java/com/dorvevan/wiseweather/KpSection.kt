/*
 * Builds the upper block of the widget inside a caller's Column: a header row with the refresh
 * action, a dimmed KP INDEX caption, then the KP value and severity row, and finally a trailing
 * gap. It holds no state of its own. Each constructor value is forwarded either to
 * SpaceWeatherHeaderRow or to KpAndSeverityRow, and every spacing comes from d. Both children are
 * RowScope extensions, so each is wrapped in its own full-width Row and reached with with(...).
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Header row, KP INDEX label, KP value and severity label.
 */
internal class KpSection(
    private val d: SpaceSmallDimens,
    private val refreshAction: Action,
    private val data: SpaceWeatherWidgetData,
    private val shouldStackLabel: Boolean,
    private val severityLabel: String,
) {
    @Composable
    fun ColumnScope.Content() {
        // Row 1: header + refresh button.
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // refreshAction is passed through unchanged, and SpaceWeatherHeaderRow attaches it to
            // the refresh icon rather than to the whole row.
            with(SpaceWeatherHeaderRow(d, refreshAction)) { Content() }
        }

        Spacer(modifier = GlanceModifier.height(d.headerToKpGap))

        // KP INDEX label.
        Text(
            text = "KP INDEX",
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = 0.7f)),
                fontSize = d.kpLabelFont,
                fontWeight = FontWeight.Medium
            ),
            maxLines = 1
        )

        // Vertical centering lines up the single-line KP value with a label that may be stacked on
        // two lines.
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            with(KpAndSeverityRow(data, d, shouldStackLabel, severityLabel)) { Content() }
        }

        // The block ends with spacing sized by d.kpToDividerGap rather than with a border line.
        Spacer(modifier = GlanceModifier.height(d.kpToDividerGap))
    }
}
