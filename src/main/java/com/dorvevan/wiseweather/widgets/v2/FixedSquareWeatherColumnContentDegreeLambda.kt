/*
 * Emits a degree sign and then the unit string into whichever row invokes it, both as single-line
 * white text at d.tempUnitSp and normal weight; FixedSquareWeatherColumnContentTempLambda places
 * them in a top-aligned, top-padded row after the temperature.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.layout.RowScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

// Degree sign and unit beside the temperature.
internal class FixedSquareWeatherColumnContentDegreeLambda(
    private val d: ResolvedSquareDimens,
    private val tempUnit: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // If tempUnit is empty, the degree sign still shows on its own.
        Text(
            text = "°",
            maxLines = 1,
            style = TextStyle(ColorProvider(Color.White), d.tempUnitSp, FontWeight.Normal),
        )
        Text(
            text = tempUnit,
            maxLines = 1,
            style = TextStyle(ColorProvider(Color.White), d.tempUnitSp, FontWeight.Normal),
        )
    }
}
