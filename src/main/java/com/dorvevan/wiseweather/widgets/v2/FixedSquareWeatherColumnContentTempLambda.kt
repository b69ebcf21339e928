/*
 * Draws the large temperature text at d.tempSp, then a row holding the degree sign and unit from
 * FixedSquareWeatherColumnContentDegreeLambda. It runs inside the icon lambda's top-aligned row
 * and gets the same d and tempUnit that lambda was built with.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding
import androidx.glance.GlanceModifier
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

// Temperature text followed by the raised degree/unit row.
internal class FixedSquareWeatherColumnContentTempLambda(
    private val tempText: String,
    private val d: ResolvedSquareDimens,
    private val tempUnit: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = tempText,
            maxLines = 1,
            style = TextStyle(ColorProvider(Color.White), d.tempSp, FontWeight.Normal),
        )
        // With top alignment, d.tempUnitTopPad alone sets how far below the temperature's top edge
        // the smaller unit text sits.
        Row(
            modifier = GlanceModifier.padding(top = d.tempUnitTopPad),
            verticalAlignment = Alignment.Top,
            content = { FixedSquareWeatherColumnContentDegreeLambda(d, tempUnit).invoke(this) },
        )
    }
}
