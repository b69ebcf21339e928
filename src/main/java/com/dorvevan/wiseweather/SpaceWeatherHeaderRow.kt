/*
 * Fills a caller's Row with the widget title and a tappable refresh icon. The title's
 * defaultWeight lets it take whatever width the fixed-size icon leaves, and maxLines = 1 stops it
 * from wrapping on a narrow widget. Tapping the icon runs the Action supplied by the caller, and
 * this class does not decide what that Action does.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.layout.RowScope
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Header row of the Space Weather widget.
 *
 * Layout:
 *  - "Space Weather" label (left, defaultWeight so it takes the remaining width)
 *  - refresh button (right)
 */
internal class SpaceWeatherHeaderRow(
    private val d: SpaceSmallDimens,
    private val refreshAction: Action,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = "Space Weather",
            modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = 0.95f)),
                fontSize = d.headerFont,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
        // The click handler sits on the image itself, so only taps within the d.refreshSize square
        // trigger refreshAction.
        Image(
            provider = ImageProvider(R.drawable.widget_fixed_strip_ic_refresh),
            contentDescription = "Refresh",
            modifier = GlanceModifier.size(d.refreshSize).clickable(refreshAction)
        )
    }
}
