/*
 * Renders one metric as a value followed by its unit on a single line, the value in bold white and
 * the unit in medium-weight white at reduced opacity, separated by a fixed gap.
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

internal class SpaceWeatherDataRowContent(
    private val value: String,
    private val valueFontSize: TextUnit,
    private val unit: String,
    private val unitFontSize: TextUnit,
) {
    /**
     * Requiring a RowScope ties calls to a Row's content, which places the value, spacer and unit
     * side by side.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = value,
            style = TextStyle(
                color = ColorProvider(Color.White),
                fontSize = valueFontSize,
                fontWeight = FontWeight
                    .Bold
            ),
            maxLines = 1
        )
        Spacer(modifier = GlanceModifier.width(3.dp))
        // The unit colour keeps white's red, green and blue but sets alpha to 0.7f, so it renders
        // dimmer than the value; maxLines = 1 on both texts keeps each on one line.
        Text(
            text = unit,
            style = TextStyle(
                color = ColorProvider(
                    Color(
                        Color.White.red,
                        Color.White.green,
                        Color.White.blue,
                        alpha = 0.7f
                    )
                ),
                fontSize = unitFontSize,
                fontWeight = FontWeight
                    .Medium
            ),
            maxLines = 1
        )
    }
}
