/*
 * Draws the loading header row: a location pin, the label, a flexible spacer and a 14dp refresh
 * icon at the far end. Pin size and gap come from the caller. The label size depends on narrow, at
 * 16sp or 18sp. Only the label and the refresh icon react to taps.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.R

internal class LoadingRowContent(
    private val pinSize: Dp,
    private val pinGap: Dp,
    private val label: String,
    private val openAppAction: Action,
    private val narrow: Boolean,
    private val refreshAction: Action,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(row: RowScope) {
        Image(
            provider = ImageProvider(R.drawable.widget_fixed_strip_ic_location),
            contentDescription = "Location",
            modifier = GlanceModifier.size(pinSize),
        )
        Spacer(modifier = GlanceModifier.width(pinGap))
        // maxLines = 1 stops a long label from wrapping and making the row taller.
        Text(
            text = label,
            modifier = GlanceModifier.clickable(openAppAction),
            style = TextStyle(
                color = ColorProvider(Color.White),
                fontSize = (if (narrow) 16 else 18).sp,
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )
        // defaultWeight is only available on RowScope, hence with(row). The weighted spacer
        // absorbs the leftover width and pushes the refresh icon to the right edge.
        Spacer(modifier = with(row) { GlanceModifier.defaultWeight() })
        Image(
            provider = ImageProvider(R.drawable.widget_fixed_strip_ic_refresh),
            contentDescription = "Refresh",
            modifier = GlanceModifier.size(14.dp)
                .clickable(refreshAction),
        )
    }
}
