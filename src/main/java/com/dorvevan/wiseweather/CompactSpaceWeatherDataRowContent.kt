/*
 * Renders a value and its unit as two Glance Text elements inside a caller's Row, with a 2dp
 * spacer between them. The value is bold, full white, at valueFontSize. The unit is normal weight,
 * 70% white, at unitFontSize.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * One value followed by its unit in a compact metric row.
 */
internal class CompactSpaceWeatherDataRowContent(
    private val parts: List<String>,
    private val valueFontSize: TextUnit,
    private val unitFontSize: TextUnit
) {
    /**
     * Invoked as an operator from a Row's content lambda, which passes in its RowScope. The scope
     * only serves as the receiver of the block.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            // parts must hold at least two strings, or the indexing throws. Elements after index 1
            // are never shown.
            Text(
                text = parts[0],
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = valueFontSize,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(modifier = GlanceModifier.width(2.dp))
            Text(
                text = parts[1],
                style = TextStyle(
                    color = ColorProvider(Color.White.copy(alpha = 0.7f)),
                    fontSize = unitFontSize,
                    fontWeight = FontWeight.Normal
                )
            )
        }
    }
}
