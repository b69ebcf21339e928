/*
 * Fills the middle column of the narrow widget with three lines: the location name in bold, the
 * current condition slightly dimmed, and a high/low row. The two text lines are capped at one line
 * each. The high/low row receives already-converted display values plus
 * data.displayTemps.isEveningMode, and its spacing grows with scale.
 */
package com.dorvevan.wiseweather

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Middle column of the narrow widget row.
 * Shows location name, current condition, and high/low temperatures.
 */
internal class NarrowLocationColumnContent(
    private val data: WidgetWeatherData,
    private val locationFont: TextUnit,
    private val conditionFont: TextUnit,
    private val highDisplay: Int,
    private val lowDisplay: Int,
    private val hiLoFont: TextUnit,
    private val scale: Float
) {
    /**
     * rowSpacer is 6 dp times scale, for example 9 dp at scale 1.5 and 4.8 dp at scale 0.8, so the
     * high/low gap shrinks and grows with the widget.
     */
    @androidx.compose.runtime.Composable
    operator fun ColumnScope.invoke() {
        // Location name
        Text(
            text = data.location.name,
            style = TextStyle(
                color = ColorProvider(Color.White),
                fontSize = locationFont,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )

        // Current condition description (e.g., "Partly Cloudy")
        Text(
            text = data.current.condition,
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = 0.9f)),
                fontSize = conditionFont
            ),
            maxLines = 1
        )

        // High/Low row
        WidgetHiLoRow(
            highDisplay = highDisplay,
            lowDisplay = lowDisplay,
            isEveningMode = data.displayTemps.isEveningMode,
            hiLoFont = hiLoFont,
            rowSpacer = (6f * scale).dp
        )
    }
}
