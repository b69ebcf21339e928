/*
 * Draws a locked placeholder for the space-weather widget: a refresh icon at the top right, then a
 * centred pair of texts between two weighted spacers. invoke must receive the ColumnScope of the
 * enclosing Column, because defaultWeight is only reachable through that scope; the caller
 * supplies the two font sizes and the gap between the texts.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

internal class SpaceWeatherProWallViewContent(
    private val refreshAction: Action,
    private val lockFontSize: TextUnit,
    private val spacer: Dp,
    private val messageFont: TextUnit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // A full-width row aligned to End pushes its single icon to the right edge.
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping the 14 dp icon fires refreshAction; accessibility services read the Refresh
            // description.
            Image(
                provider = ImageProvider(R.drawable.widget_fixed_strip_ic_refresh),
                contentDescription = "Refresh",
                modifier = GlanceModifier.size(14.dp).clickable(refreshAction)
            )
        }
        // Weighted spacers on both sides keep the message vertically centred.
        Spacer(modifier = with(columnScope) { GlanceModifier.defaultWeight() })
        Column(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "\uD83D\uDD12",
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = lockFontSize
                )
            )
            Spacer(modifier = GlanceModifier.height(spacer))
            // No maxLines is set, so this fixed English message can wrap onto several lines on
            // narrow widgets.
            Text(
                text = "Upgrade to Pro to use this widget",
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = messageFont,
                    fontWeight = FontWeight.Bold
                )
            )
        }
        // This spacer must keep the same weight as the one above; with unequal weights the text
        // block would sit off-centre.
        Spacer(modifier = with(columnScope) { GlanceModifier.defaultWeight() })
    }
}
