package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Wind glyph and the caller-formatted wind text for the wide strip's right column. The icon comes
 * from WeatherIconImage's "wind" category, with isDaytime passed straight through. The 4 dp gap,
 * bold weight and single-line cap match the loading placeholder's wind row, so switching from the
 * placeholder changes only the icon variant and the text.
 */
@Composable
internal fun RowScope.WideStripWeatherLayoutWind(
    isDaytime: Boolean,
    windIconSize: Dp,
    windDisplay: String,
    windFont: TextUnit,
) {
    WeatherIconImage(
        category = "wind",
        isDaytime = isDaytime,
        sizeDp = windIconSize,
        contentDescription = "Wind",
    )
    Spacer(GlanceModifier.width(4.dp))
    Text(
        text = windDisplay,
        style = TextStyle(
            color = ColorProvider(Color.White),
            fontSize = windFont,
            fontWeight = FontWeight.Bold,
        ),
        maxLines = 1,
    )
}
