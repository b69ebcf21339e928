/*
 * Draws the two text lines of the wide strip while weather loads: a bold title from locationTitle
 * and a dimmer "Loading weather" status line. Each line is capped at one line.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Text stack for [WideStripLoadingPlaceholder]: location + status line.
 */
@Composable
internal fun ColumnScope.WideStripLoadingPlaceholderText(
    locationName: String?,
    titleFont: TextUnit,
    conditionFont: TextUnit,
) {
    // A null name falls back to the literal "Updating" before locationTitle formats it. An empty
    // but non-null string is passed through unchanged.
    Text(
        text = locationTitle(locationName ?: "Updating"),
        style = TextStyle(
            color = ColorProvider(Color.White),
            fontSize = titleFont,
            fontWeight = FontWeight.Bold,
        ),
        maxLines = 1,
    )
    // 90% alpha white sets the status line below the title. WideStripWeatherLayoutText uses the
    // same style for its condition line.
    Text(
        text = "Loading weather",
        style = TextStyle(
            color = ColorProvider(Color.White.copy(alpha = 0.9f)),
            fontSize = conditionFont,
        ),
        maxLines = 1,
    )
}
