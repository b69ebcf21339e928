/*
 * Renders one daily forecast cell as stacked text: the day name, the high temperature, then the
 * low temperature if there is one. Both temperatures go through displayTempFromF with unitPrefs
 * before a degree sign is added. ForecastRowContent uses this cell only when the hourly list is
 * empty, showing at most three of them.
 */
package com.dorvevan.wiseweather

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Column content for a daily forecast cell.
 * Shows day name, high/low temperatures.
 */
internal class DayForecastColumnContent(
    private val day: ForecastDay,
    private val unitPrefs: WidgetUnitPreferences
) {

    /**
     * Children stack top to bottom in the order written. Opacity runs 0.85 for the name, full for
     * the high and 0.7 for the low, so the high stands out most. A null low drops the third line,
     * leaving that cell shorter than its neighbours.
     */
    @androidx.compose.runtime.Composable
    operator fun ColumnScope.invoke() {
        // Day name (e.g., "Mon")
        Text(
            text = day.dayOfWeek,
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = 0.85f)),
                fontSize = 11.sp
            )
        )

        // Fixed 4 dp gap between the day name and the temperatures; it is not scaled with widget
        // size.
        Spacer(modifier = GlanceModifier.height(4.dp))

        // High temp
        Text(
            text = "${displayTempFromF(day.high, unitPrefs)}°",
            style = TextStyle(
                color = ColorProvider(Color.White),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        )

        // Low temp (if available)
        day.low?.let { lo ->
            Text(
                text = "${displayTempFromF(lo, unitPrefs)}°",
                style = TextStyle(
                    color = ColorProvider(Color.White.copy(alpha = 0.7f)),
                    fontSize = 12.sp
                )
            )
        }
    }
}
