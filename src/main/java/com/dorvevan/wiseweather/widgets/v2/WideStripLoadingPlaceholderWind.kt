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
 * Loading-state counterpart of WideStripWeatherLayoutWind, with the same "wind" icon category, 4
 * dp gap and bold white single-line text. The differences are that isDaytime is pinned to true and
 * the value is the fixed "Updating...". Since spacing, weight and font parameter match, swapping
 * in real data changes only the icon variant and the text.
 */
@Composable
internal fun RowScope.WideStripLoadingPlaceholderWind(
    windIconSize: Dp,
    windFont: TextUnit,
) {
    WeatherIconImage(
        category = "wind",
        isDaytime = true,
        sizeDp = windIconSize,
        contentDescription = "Wind",
    )
    Spacer(GlanceModifier.width(4.dp))
    Text(
        text = "Updating...",
        style = TextStyle(
            color = ColorProvider(Color.White),
            fontSize = windFont,
            fontWeight = FontWeight.Bold,
        ),
        maxLines = 1,
    )
}
