/*
 * Fills the thin strip's label column once weather data exists. It shows the location name, passed
 * through locationTitle, in bold, then the current condition in 90 percent white when
 * showCondition is true. ThinStripLoadingLabelColumnContent is its loading counterpart.
 */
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

@Composable
internal fun ColumnScope.ThinStripWeatherColumnContent(
    data: WidgetWeatherData,
    labelSp: TextUnit,
    showCondition: Boolean,
    condSp: TextUnit,
) {
    Text(
        text = locationTitle(data.location.name),
        maxLines = 1,
        style = TextStyle(
            color = ColorProvider(Color.White),
            fontSize = labelSp,
            fontWeight = FontWeight.Bold,
        ),
    )
    // When showCondition is false, only the title is emitted, so the column stays a single line
    // tall.
    if (showCondition) {
        Text(
            text = data.current.condition,
            maxLines = 1,
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = 0.9f)),
                fontSize = condSp,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}
