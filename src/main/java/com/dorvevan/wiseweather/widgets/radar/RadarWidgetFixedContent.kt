/*
 * Holds two fixed Glance composables for the radar widget: an "Offline" badge and a one-line
 * loading message for use inside a column.
 */
package com.dorvevan.wiseweather.widgets.radar

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Both are stored as lambda values so callers can pass them straight in as content slots. Because
 * of its ColumnScope receiver, the placeholder can only be invoked inside a Glance Column. The
 * badge's half-transparent black background gives its white text contrast against whatever lies
 * beneath.
 */
object RadarWidgetFixedContent {
    // "Offline" badge.
    internal val offlineBadge: @Composable () -> Unit = {
        Text(
            text = "Offline",
            modifier = GlanceModifier
                .background(ColorProvider(Color.Black.copy(alpha = 0.5f)))
                .padding(horizontal = 6.dp, vertical = 3.dp),
            style = TextStyle(color = ColorProvider(Color.White), fontSize = 10.sp, fontWeight = FontWeight.Bold),
            maxLines = 1,
        )
    }

    // Loading placeholder shown inside a Column.
    internal val loadingPlaceholder: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Loading radar\u2026",
            style = TextStyle(color = ColorProvider(Color(0xFF3C4043)), fontSize = 12.sp, fontWeight = FontWeight.Medium),
            maxLines = 1,
        )
    }
}
