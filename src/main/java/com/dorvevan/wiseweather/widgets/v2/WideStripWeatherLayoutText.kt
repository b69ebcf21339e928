package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import com.dorvevan.wiseweather.WidgetWeatherData

/**
 * Title and condition lines for the loaded wide strip. Unlike the placeholder text stack,
 * displayName is shown verbatim without going through locationTitle. The condition string is
 * printed as is with no blank fallback, so an empty condition leaves an empty second line. Both
 * lines are capped at one line, and the condition uses 90% white.
 */
@Composable
internal fun ColumnScope.WideStripWeatherLayoutText(
    displayName: String,
    titleFont: TextUnit,
    data: WidgetWeatherData,
    conditionFont: TextUnit,
) {
    Text(
        text = displayName,
        style = TextStyle(
            color = ColorProvider(Color.White),
            fontSize = titleFont,
            fontWeight = FontWeight.Bold,
        ),
        maxLines = 1,
    )
    Text(
        text = data.current.condition,
        style = TextStyle(
            color = ColorProvider(Color.White.copy(alpha = 0.9f)),
            fontSize = conditionFont,
        ),
        maxLines = 1,
    )
}
