/*
 * Lays out the forecast side of the medium widget: a header row with the title and refresh action,
 * a fixed gap, then either the bar row or a dimmed "No forecast" text. The bar row uses
 * defaultWeight to take the column's remaining height, so the bars stretch while the header keeps
 * its own size.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

@Composable
internal fun ColumnScope.ForecastColumnContent(
    d: SpaceMediumDimens,
    forecastToShow: List<Double>,
    refreshAction: Action
) {
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = {
            ForecastHeaderRowContent(d, refreshAction)
        }
    )
    Spacer(GlanceModifier.height(d.forecastGap))
    // An empty list shows the text instead of an empty bar row; the text reuses the forecast value
    // font size.
    if (forecastToShow.isNotEmpty()) {
        Row(
            modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.Bottom,
            content = {
                ForecastBarsRowContent(forecastToShow, d)
            }
        )
    } else {
        Text(
            "No forecast",
            style = TextStyle(
                color = androidx.glance.unit.ColorProvider(Color.White.copy(alpha = 0.6f)),
                fontSize = d.forecastValueSp,
                fontWeight = FontWeight.Medium
            )
        )
    }
}
