/*
 * Lays out one row of a square widget, with the current condition text on the left and the wind
 * icon and reading on the right, separated by a fixed 8 dp gap. The condition comes from data,
 * while the wind values arrive already formatted from the caller.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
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
import com.dorvevan.wiseweather.WidgetWeatherData

@Composable
internal fun RowScope.SquareConditionRowContent(
    data: WidgetWeatherData,
    conditionFont: TextUnit,
    isDaytime: Boolean,
    windIconSize: Dp,
    windDisplay: String,
    windFont: TextUnit,
) {
    // defaultWeight lets the condition take whatever width the wind group leaves. maxLines of 2
    // lets a long condition wrap instead of crowding the wind reading.
    Text(
        text = data.current.condition,
        maxLines = 2,
        style = TextStyle(
            color = ColorProvider(Color.White),
            fontSize = conditionFont,
            fontWeight = FontWeight.Medium,
        ),
        modifier = GlanceModifier.defaultWeight(),
    )
    Spacer(modifier = GlanceModifier.width(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        SquareWindRowContent(
            isDaytime = isDaytime,
            windIconSize = windIconSize,
            windDisplay = windDisplay,
            windFont = windFont,
        )
    }
}
