/*
 * Stands in for SmallSquareWeatherColumn while no weather data exists and repeats its structure: a
 * centred icon-and-temperature row, a sectionGap spacer, then one line of condition-styled text.
 * It takes the same size parameters, so for the same inputs the placeholder fills the same
 * footprint as the loaded layout. It must be called inside a Glance Column.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Row
import androidx.glance.layout.height
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

@Composable
internal fun androidx.glance.layout.ColumnScope.SmallSquareLoadingColumn(
    sectionGap: Dp,
    conditionFont: androidx.compose.ui.unit.TextUnit,
    iconSize: Dp,
    iconGap: Dp,
    tempFont: androidx.compose.ui.unit.TextUnit,
) {
    Row(
        horizontalAlignment = androidx.glance.layout.Alignment.CenterHorizontally,
        verticalAlignment = androidx.glance.layout.Alignment.CenterVertically,
    ) {
        SmallSquareLoadingIconRow(
            iconSize = iconSize,
            iconGap = iconGap,
            tempFont = tempFont,
        )
    }
    androidx.glance.layout.Spacer(modifier = GlanceModifier.height(sectionGap))
    // Fixed text replaces data.current.condition, and it keeps the same alpha, font and one-line
    // limit.
    Text(
        text = "Loading weather",
        style = TextStyle(
            color = ColorProvider(Color.White.copy(alpha = 0.92f)),
            fontSize = conditionFont,
            fontWeight = androidx.glance.text.FontWeight.Medium,
        ),
        maxLines = 1,
    )
}
