/*
 * Shows the thin-strip placeholder while weather has not loaded. It draws the icon from the given
 * IconSpec's drawable resource, a 4 dp gap, and the fixed text "--°" where a temperature would go.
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

@Composable
internal fun RowScope.ThinStripLoadingIconRowContent(
    placeholderIcon: WeatherWidgetIconRegistry.IconSpec,
    iconSize: Dp,
    tempSp: TextUnit,
) {
    ThinStripRasterIcon(placeholderIcon.drawableResId, iconSize, "Weather")
    Spacer(modifier = GlanceModifier.width(4.dp))
    // The text is fixed, so tempSp alone sets its size. maxLines of 1 keeps it from wrapping in a
    // narrow strip.
    Text(
        text = "--°",
        maxLines = 1,
        style = TextStyle(
            color = ColorProvider(Color.White),
            fontSize = tempSp,
            fontWeight = FontWeight.Normal,
        ),
    )
}
