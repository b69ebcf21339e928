package com.dorvevan.wiseweather

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Header section of the medium widget displaying hazard and location info.
 */
internal class MediumHeaderRowContent(
    private val data: WidgetWeatherData,
    private val locationFontSize: TextUnit,
    private val hazardFontSize: TextUnit
) {
    /**
     * The location text has no weight, so it keeps its natural width. Without alerts it sits at
     * the start of the row.
     */
    @androidx.compose.runtime.Composable
    operator fun RowScope.invoke() {
        // Health warning, takes the remaining width when present
        if (!data.hazard.isNullOrEmpty()) {
            // Only the most severe alert is shown. defaultWeight gives it the leftover width and pushes
            // the location to the right end.
            Text(
                text = data.hazard,
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(
                    color = ColorProvider(Color(0xFFFFFF00)),
                    fontSize = hazardFontSize,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
        }

        // Location name
        Text(
            text = data.location.name,
            modifier = GlanceModifier,
            style = TextStyle(
                color = ColorProvider(Color.White),
                fontSize = locationFontSize,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
    }
}
