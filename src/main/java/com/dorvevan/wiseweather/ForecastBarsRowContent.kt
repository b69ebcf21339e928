package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding

@Composable
internal fun RowScope.ForecastBarsRowContent(
    forecastToShow: List<Double>,
    d: SpaceMediumDimens
) {
    // Every bar gets an equal share of the row's width.
    forecastToShow.forEachIndexed { i, kp ->
        // Gaps go only between bars, so n bars get n-1 gaps. Eight bars use 7 × 3dp = 21dp. They
        // are end padding, not spacers: a Glance Row keeps at most 10 children.
        val gap = if (i < forecastToShow.size - 1) GlanceModifier.padding(end = 3.dp) else GlanceModifier
        ForecastBar4x2(kp, i, isFirst = i == 0, barHeight = d.barHeight, valueFontSize = d.forecastValueSp, hourFontSize = d.forecastHourSp, modifier = GlanceModifier.defaultWeight().then(gap))
    }
}
