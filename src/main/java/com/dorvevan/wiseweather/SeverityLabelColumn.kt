/*
 * Renders the severity text for the stacked layout as one or two bold white lines in the caller's
 * Column, all at d.severityFont. It receives both the pre-split words and the original label, and
 * the number of parts decides which of them is shown.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Stacked severity label.
 * Shows the first two words of the severity text on separate lines, or the
 * whole label on one line when it has fewer than two words.
 */
internal class SeverityLabelColumn(
    private val parts: List<String>,
    private val d: SpaceSmallDimens,
    private val severityLabel: String,
) {
    @Composable
    fun ColumnScope.Content() {
        // "Extreme Geomagnetic Storm" splits into three parts, and only "Extreme" and
        // "Geomagnetic" are drawn. A one-word label such as "Minor" gives a single part and falls
        // to the else branch.
        if (parts.size >= 2) {
            Text(
                text = parts[0],
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = d.severityFont,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
            Text(
                text = parts[1],
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = d.severityFont,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
        } else {
            // Showing severityLabel instead of parts[0] means this branch never indexes the list,
            // so it also renders when parts is empty.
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
