/*
 * Renders the KP reading and its severity text inside a caller's Row. It shows the value, then a
 * fixed gap, then the label either on one line or split into words and handed to
 * SeverityLabelColumn. The caller picks between the two label forms through shouldStackLabel, and
 * this class only reads that flag. Content is a RowScope extension, so it is reached with
 * `with(instance) { Content() }` inside a Row, as KpSection does.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * KP value + severity label side-by-side, separated by `d.severityGap`.
 *
 * When `shouldStackLabel` is true, the severity label is split on spaces
 * and stacked vertically to remove horizontal pressure from the row.
 */
internal class KpAndSeverityRow(
    private val data: SpaceWeatherWidgetData,
    private val d: SpaceSmallDimens,
    private val shouldStackLabel: Boolean,
    private val severityLabel: String,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = formatKpValue(data.kpIndex),
            style = TextStyle(
                color = ColorProvider(Color.White),
                fontSize = d.kpFont,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
        // The gap always sits between the value and the label, whichever label form follows.
        Spacer(modifier = GlanceModifier.width(d.severityGap))
        if (shouldStackLabel) {
            // Splitting is on single spaces, so "Severe Storm" gives ["Severe", "Storm"] and a
            // one-word label gives a one-element list.
            val parts = severityLabel.split(" ")
            Column(
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.Start
            ) {
                // The original label travels with the parts so that the column can show it unsplit
                // when there are fewer than two parts.
                with(SeverityLabelColumn(parts, d, severityLabel)) { Content() }
            }
        } else {
            Text(
                text = severityLabel,
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = d.severityFont,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
        }
    }
}
