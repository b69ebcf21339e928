/*
 * Builds the forecast header: a single-line bold title followed by a fixed-size refresh icon at
 * the row's end, which runs the caller's refresh action when tapped.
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

@Composable
internal fun RowScope.ForecastHeaderRowContent(
    d: SpaceMediumDimens,
    refreshAction: Action
) {
    // The weight gives the title only the width the icon leaves, so the icon keeps its full size,
    // and maxLines keeps a long title from wrapping onto a second line.
    Text(
        "24h Forecast",
        modifier = GlanceModifier.defaultWeight(),
        style = TextStyle(
            color = androidx.glance.unit.ColorProvider(Color.White.copy(alpha = 0.8f)),
            fontSize = d.forecastTitleSp,
            fontWeight = FontWeight.Bold
        ),
        maxLines = 1
    )
    // Refresh icon
    Image(
        provider = ImageProvider(R.drawable.widget_fixed_strip_ic_refresh),
        contentDescription = "Refresh",
        modifier = GlanceModifier
            .size(d.refreshSize)
            .clickable(refreshAction)
    )
}
