/*
 * Draws the loading-state body of a square widget inside a column the caller has already opened.
 * It shows an icon row with a placeholder temperature, then a vertical gap, then either a combined
 * condition-and-wind row or a lone "Loading weather" label. Every size arrives through the
 * constructor, so the caller works out the measurements and this class only arranges them. The
 * wind row appears only when showWindRow is set and the widget is at least 120 dp wide.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal class SquareLoadingPlaceholderColumn(
    private val sectionGap: Float,
    private val showWindRow: Boolean,
    private val size: DpSize,
    private val conditionFont: TextUnit,
    private val iconSize: Float,
    private val iconGap: Float,
    private val tempFont: TextUnit,
    private val windIconSize: Float,
    private val windFont: TextUnit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The icon row's invoke needs a RowScope, so it is called inside this Row's content
        // lambda, where this is that scope.
        Row(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.CenterVertically,
            content = { SquareLoadingPlaceholderIconRow(iconSize, iconGap, tempFont).invoke(this) }
        )
        // sectionGap is a plain Float, turned into dp here, and sets the space between the icon
        // row and the text below it.
        Spacer(GlanceModifier.height(sectionGap.dp))

        // Wide enough: condition text and wind status share one row
        if (showWindRow && size.width.value >= 120) {
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalAlignment = Alignment.CenterVertically,
                content = { SquareLoadingPlaceholderConditionRow(conditionFont, windIconSize, windFont).invoke(this) }
            )
        } else {
            // This branch serves narrow widgets and the case where showWindRow is false. For
            // example, a widget 110 dp wide gets this single label even when showWindRow is true.
            // Its style matches the label in the condition row, so the text looks the same in both
            // layouts.
            Text(
                text = "Loading weather",
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = conditionFont,
                    fontWeight = FontWeight.Medium
                ),
                maxLines = 1
            )
        }
    }
}
