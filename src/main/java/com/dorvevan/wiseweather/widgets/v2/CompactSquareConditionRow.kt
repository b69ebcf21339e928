/*
 * Lays out one horizontal line of the compact square widget: the current condition text on the
 * left, then a fixed 8 dp gap, then the wind icon and value from CompactSquareWindRow. As a
 * RowScope extension it must be called inside a Glance Row, which is what makes defaultWeight
 * available.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Row
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.WidgetWeatherData

@Composable
internal fun androidx.glance.layout.RowScope.CompactSquareConditionRow(
    data: WidgetWeatherData,
    conditionFont: androidx.compose.ui.unit.TextUnit,
    isDaytime: Boolean,
    windIconSize: Dp,
    windDisplay: String,
    windFont: androidx.compose.ui.unit.TextUnit,
) {
    // defaultWeight gives the condition all width left after the wind group, and maxLines = 1
    // truncates a long condition instead of wrapping, so the wind group keeps its size.
    Text(
        text = data.current.condition,
        modifier = GlanceModifier.defaultWeight(),
        style = TextStyle(
            color = ColorProvider(Color.White),
            fontSize = conditionFont,
            fontWeight = androidx.glance.text.FontWeight.Medium,
        ),
        maxLines = 1,
    )
    androidx.glance.layout.Spacer(modifier = GlanceModifier.width(8.dp))
    // The nested Row centres the wind icon against its text and supplies the RowScope that
    // CompactSquareWindRow needs.
    Row(verticalAlignment = androidx.glance.layout.Alignment.CenterVertically) {
        CompactSquareWindRow(
            isDaytime = isDaytime,
            windIconSize = windIconSize,
            windDisplay = windDisplay,
            windFont = windFont,
        )
    }
}
