/*
 * Builds the loading state's column: a header row with location pin, label and refresh icon, then
 * a scaled gap and a "Loading weather…" line. The header is delegated to LoadingRowContent with
 * the same actions. Tapping the label or the loading text opens the app, and the icon triggers a
 * refresh. Text sizes drop by one step when narrow is set.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.clickable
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

// Vertical spacing scaled by the height multiplier, never below min (as in the loading content's
// local sp).
private fun sp(mul: Float, base: Float, min: Float = 1f): Dp = (base * mul).coerceAtLeast(min).dp

internal class LoadingColumnContent(
    private val openAppAction: Action,
    private val narrow: Boolean,
    private val pinSize: Dp,
    private val pinGap: Dp,
    private val label: String,
    private val refreshAction: Action,
    private val mul: Float,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Horizontal.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = LoadingRowContent(pinSize, pinGap, label, openAppAction, narrow, refreshAction),
        )
        // With mul 0.5 the gap is 3dp. With mul 0.1 it would be 0.6dp, so it is raised to the 1dp
        // floor.
        Spacer(modifier = GlanceModifier.height(sp(mul, 6f)))
        // This text is clickable too, so the whole loading message acts as an open-app target.
        Text(
            text = "Loading weather…",
            modifier = GlanceModifier.clickable(openAppAction),
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = 0.9f)),
                fontSize = (if (narrow) 12 else 13).sp,
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )
    }
}
