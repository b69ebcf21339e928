/*
 * Fills the thin strip's label column while weather is loading. It shows a bold location title
 * and, only when showCondition is true, a dimmer "Loading weather" line. It needs no weather data,
 * only an optional name.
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

@Composable
internal fun ColumnScope.ThinStripLoadingLabelColumnContent(
    locationName: String?,
    labelSp: TextUnit,
    showCondition: Boolean,
    condSp: TextUnit,
) {
    // A null locationName falls back to "Updating", which still passes through locationTitle like
    // a real name.
    Text(
        text = locationTitle(locationName ?: "Updating"),
        maxLines = 1,
        style = TextStyle(
            color = ColorProvider(Color.White),
            fontSize = labelSp,
            fontWeight = FontWeight.Bold,
        ),
    )
    if (showCondition) {
        Text(
            text = "Loading weather",
            maxLines = 1,
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = 0.9f)),
                fontSize = condSp,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}
