/*
 * Builds the trailing column of the wide strip's loading state: a "--°" temperature placeholder
 * above a wind row whose text says it is updating. It matches WideStripWeatherLayoutColumn slot
 * for slot, so loading and loaded layouts share their structure.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.unit.ColorProvider

/**
 * Trailing column: placeholder temperature + wind row.
 */
@Composable
internal fun ColumnScope.WideStripLoadingPlaceholderColumn(
    tempFont: TextUnit,
    windIconSize: Dp,
    windFont: TextUnit,
) {
    AdaptiveTemperaturePlaceholderText(
        text = "--°",
        fontSize = tempFont,
        color = ColorProvider(Color.White),
    )
    // Alignment.End pushes the wind pieces to the Row's trailing edge whenever the Row is wider
    // than its content.
    Row(
        horizontalAlignment = Alignment.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WideStripLoadingPlaceholderWind(
            windIconSize = windIconSize,
            windFont = windFont,
        )
    }
}
