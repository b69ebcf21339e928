/*
 * Builds the small square widget body from loaded data: a row centred on both axes holding the
 * icon and temperature from SmallSquareWeatherIconRow, a vertical gap of sectionGap, and then the
 * current condition on one line. It runs inside a Glance Column, and SmallSquareLoadingColumn
 * repeats this structure and these sizes for the loading state.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Row
import androidx.glance.layout.height
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.WidgetWeatherData

@Composable
internal fun androidx.glance.layout.ColumnScope.SmallSquareWeatherColumn(
    sectionGap: Dp,
    data: WidgetWeatherData,
    conditionFont: androidx.compose.ui.unit.TextUnit,
    isDaytime: Boolean,
    iconSize: Dp,
    iconGap: Dp,
    temp: Int,
    tempFont: androidx.compose.ui.unit.TextUnit,
) {
    // The Row gives SmallSquareWeatherIconRow its required RowScope and centres the icon
    // vertically against the temperature.
    Row(
        horizontalAlignment = androidx.glance.layout.Alignment.CenterHorizontally,
        verticalAlignment = androidx.glance.layout.Alignment.CenterVertically,
    ) {
        SmallSquareWeatherIconRow(
            data = data,
            isDaytime = isDaytime,
            iconSize = iconSize,
            iconGap = iconGap,
            temp = temp,
            tempFont = tempFont,
        )
    }
    androidx.glance.layout.Spacer(modifier = GlanceModifier.height(sectionGap))
    // The 0.92 alpha sets the condition slightly below the pure white temperature, and maxLines =
    // 1 truncates a long condition instead of making the column taller.
    Text(
        text = data.current.condition,
        style = TextStyle(
            color = ColorProvider(Color.White.copy(alpha = 0.92f)),
            fontSize = conditionFont,
            fontWeight = androidx.glance.text.FontWeight.Medium,
        ),
        maxLines = 1,
    )
}
