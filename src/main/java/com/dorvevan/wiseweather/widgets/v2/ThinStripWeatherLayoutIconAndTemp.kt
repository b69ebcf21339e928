/*
 * Draws the weather icon, a small gap and the temperature as three siblings inside the caller's
 * Glance Row, so the caller controls row alignment and padding. The caller passes in the icon
 * spec, the sizes and an integer temperature that is already resolved; nothing here reads state or
 * rounds values.
 */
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

import com.dorvevan.wiseweather.WidgetWeatherData

/**
 * Raster weather icon + temperature for the thin strip.
 */
@Composable
internal fun RowScope.ThinStripWeatherLayoutIconAndTemp(
    weatherIcon: WeatherWidgetIconRegistry.IconSpec,
    iconSize: Dp,
    data: WidgetWeatherData,
    temp: Int,
    tempSp: TextUnit,
) {
    // Accessibility text prefers the live condition string, and a blank or whitespace-only
    // condition falls back to the icon spec's own description.
    ThinStripRasterIcon(
        drawableRes = weatherIcon.drawableResId,
        size = iconSize,
        contentDescription = data.current.condition.ifBlank { weatherIcon.contentDescription },
    )
    Spacer(GlanceModifier.width(4.dp))
    // The temperature is printed as given plus a degree sign with no unit letter, so 21 renders as
    // "21°". One line keeps the strip from growing taller.
    Text(
        text = "$temp°",
        style = TextStyle(
            color = ColorProvider(Color.White),
            fontSize = tempSp,
            fontWeight = FontWeight.Normal,
        ),
        maxLines = 1,
    )
}
