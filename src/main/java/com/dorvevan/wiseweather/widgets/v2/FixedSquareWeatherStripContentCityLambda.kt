/*
 * Stacks the city name and, when d.showCondition is true, the condition text below it at 90%
 * white. FixedSquareWeatherStripContentRowLambda invokes it inside a weighted, vertically centred
 * Column, so the pair fills the strip's leftover width.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

// ColumnScope (vertically centered)
internal class FixedSquareWeatherStripContentCityLambda(
    private val city: String,
    private val d: ResolvedSquareStripDimens,
    private val condition: String,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(
            text = city,
            maxLines = 1,
            style = TextStyle(ColorProvider(Color.White), d.locationSp, FontWeight.Bold),
        )
        // When the flag is false, only the city line is emitted, and the centred column keeps it
        // at mid-height.
        if (d.showCondition) {
            Text(
                text = condition,
                maxLines = 1,
                style = TextStyle(ColorProvider(Color.White.copy(alpha = 0.9f)), d.conditionSp, FontWeight.Medium),
            )
        }
    }
}
