/*
 * Lays out the wide-widget loading line. A "Loading weather" label takes up the spare width, a
 * fixed 8 dp gap follows, and then a nested row holds the wind icon and status text from
 * SquareLoadingPlaceholderWindRow. invoke takes the caller's RowScope because defaultWeight can
 * only be called within one.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal class SquareLoadingPlaceholderConditionRow(
    private val conditionFont: TextUnit,
    private val windIconSize: Float,
    private val windFont: TextUnit
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = "Loading weather",
            modifier = with(scope) { GlanceModifier.defaultWeight() },
            style = TextStyle(
                color = ColorProvider(Color.White),
                fontSize = conditionFont,
                fontWeight = FontWeight.Medium
            ),
            maxLines = 1
        )
        Spacer(GlanceModifier.width(8.dp))
        // The nested row keeps the wind icon and its text centred vertically against each other as
        // a single unit.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            content = { SquareLoadingPlaceholderWindRow(windIconSize, windFont).invoke(this) }
        )
    }
}
