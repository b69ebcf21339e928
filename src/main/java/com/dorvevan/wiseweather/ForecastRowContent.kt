package com.dorvevan.wiseweather

import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding

/**
 * Content for the right side of the CurrentRowContent: hourly or daily forecast columns.
 * Shows up to 4 hourly columns, or up to 3 daily columns when there is no hourly data.
 */
internal class ForecastRowContent(
    private val data: WidgetWeatherData,
    private val isDaytime: Boolean,
    private val unitPrefs: WidgetUnitPreferences
) {
    @androidx.compose.runtime.Composable
    operator fun RowScope.invoke() {
        // Hourly columns win whenever any exist, and daily columns appear only when hourly is
        // empty. If both lists are empty, nothing is drawn.
        if (data.hourly.isNotEmpty()) {
            // take(4) tolerates shorter lists, so fewer columns appear.
            for (hour in data.hourly.take(4)) {
                Column(
                    modifier = GlanceModifier.padding(horizontal = 3.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    HourlyItemContent(hour, data, isDaytime, unitPrefs)(this)
                }
            }
        } else {
            // Daily cells get wider padding (4dp versus 3dp) and centre vertically rather than
            // top-align.
            for (day in data.forecast.take(3)) {
                Column(
                    modifier = GlanceModifier.padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    DayForecastColumnContent(day, unitPrefs).run { invoke() }
                }
            }
        }
    }
}
