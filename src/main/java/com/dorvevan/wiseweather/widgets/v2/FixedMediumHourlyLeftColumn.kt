/*
 * Renders the left panel of a medium hourly Glance widget inside the caller's column: a
 * fixed-height row with the current weather icon and temperature, then optional detail text below
 * it. All sizes come from the passed MediumHourlyDimens, and the temperature, wind and feels-like
 * values arrive already computed, so this function only arranges them. The two boolean flags
 * choose between no details, three stacked lines, or one combined line.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.WidgetWeatherData

/**
 * Left panel details: icon, temperature, condition, feels like, wind.
 */
@Composable
internal fun ColumnScope.FixedMediumHourlyLeftColumn(
    d: MediumHourlyDimens,
    showLeftDetails: Boolean,
    compactLeftSubtext: Boolean,
    data: WidgetWeatherData,
    feels: Int,
    unitLetter: String,
    currentWind: String,
    currentIcon: WeatherWidgetIconRegistry.IconSpec,
    currentTempText: String,
    leftTempSp: TextUnit,
    leftDegreeSp: TextUnit
) {
    // The row's height equals the icon size, so the detail text always starts directly below the
    // icon band.
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .height(d.iconCurrent),
        horizontalAlignment = Alignment.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The content description uses the raw condition even when blank, unlike the visible label
        // below, which falls back to a dash.
        Image(
            provider = ImageProvider(currentIcon.drawableResId),
            contentDescription = data.current.condition,
            modifier = GlanceModifier.size(d.iconCurrent)
        )
        Spacer(modifier = GlanceModifier.width(d.iconTempGap))

        // defaultWeight gives the temperature block all row width left after the icon and gap.
        Box(modifier = GlanceModifier.defaultWeight().height(d.iconCurrent), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = GlanceModifier.padding(top = (-6).dp), // shifts the temperature row upward
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = currentTempText,
                    style = TextStyle(
                        color = ColorProvider(Color.White),
                        fontSize = leftTempSp,
                        fontWeight = FontWeight.Normal
                    ),
                    maxLines = 1
                )
                // The degree sign sits in a box as tall as the temperature's font size, reading
                // the sp value as dp, with 5% of it as top padding, so it stays near the top of
                // the digits; for example, 40sp gives a 40dp box with 2dp padding.
                Box(
                    modifier = GlanceModifier
                        .height(leftTempSp.value.dp)
                        .padding(top = (leftTempSp.value * 0.05f).dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "°",
                        style = TextStyle(
                            color = ColorProvider(Color.White),
                            fontSize = leftDegreeSp,
                            fontWeight = FontWeight.Normal
                        ),
                        maxLines = 1
                    )
                }
            }
        }
    }

    // Full mode shows the condition, feels-like and wind on three separate lines, and a blank
    // condition is shown as a dash.
    if (showLeftDetails && !compactLeftSubtext) {
        Text(
            text = data.current.condition.ifBlank { "—" },
            style = TextStyle(color = ColorProvider(Color.White), fontSize = d.conditionSp, fontWeight = FontWeight.Medium),
            maxLines = 1
        )
        // With feels 21 and unitLetter C, this reads "Feels 21°C".
        Text(
            text = "Feels ${feels}°${unitLetter}",
            style = TextStyle(color = ColorProvider(Color.White.copy(alpha = 0.7f)), fontSize = d.feelsSp, fontWeight = FontWeight.Normal),
            maxLines = 1
        )
        // The wind line reuses the hi/lo font size from the dimensions.
        Text(
            text = currentWind,
            style = TextStyle(color = ColorProvider(Color.White), fontSize = d.hiLoSp, fontWeight = FontWeight.Medium),
            maxLines = 1
        )
    }
    // Compact mode drops the condition and joins feels-like and wind on one brighter line; when
    // showLeftDetails is false, neither branch runs and only the icon row is shown.
    if (showLeftDetails && compactLeftSubtext) {
        Text(
            text = "Feels ${feels}°${unitLetter} · $currentWind",
            style = TextStyle(color = ColorProvider(Color.White.copy(alpha = 0.85f)), fontSize = d.feelsSp, fontWeight = FontWeight.Normal),
            maxLines = 1
        )
    }
}
