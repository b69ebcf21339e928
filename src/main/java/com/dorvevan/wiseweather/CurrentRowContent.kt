/*
 * Builds the row that sits under the medium widget header. It has a left column of width
 * leftColumnWidth filled by ConditionColumnContent, a fixed 8 dp gap, and a weighted forecast area
 * filled by ForecastRowContent. Every constructor value is passed straight through to those two
 * helpers.
 */
package com.dorvevan.wiseweather

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width

/**
 * Current conditions and forecast row: left column (current), spacer, right side (forecasts).
 */
internal class CurrentRowContent(
    private val leftColumnWidth: Dp,
    private val data: WidgetWeatherData,
    private val conditionFontSize: TextUnit,
    private val feelsLikeDisplay: kotlin.Int,
    private val unitPrefs: WidgetUnitPreferences,
    private val isDaytime: Boolean,
    private val iconSize: Dp,
    private val currentTemp: kotlin.Int,
    private val tempFontSize: TextUnit
) {
    /**
     * As a RowScope extension, this only runs inside a Row, which is what makes defaultWeight
     * available below; callers bring the receiver in with run { invoke() }.
     */
    @androidx.compose.runtime.Composable
    operator fun RowScope.invoke() {
        // The forecast side gets the row width left after leftColumnWidth and the 8 dp gap; a wide
        // left column squeezes the forecast columns.
        Column(
            modifier = GlanceModifier.width(leftColumnWidth),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The Column's own ColumnScope is handed over explicitly as (this) rather than through
            // run.
            ConditionColumnContent(
                data = data,
                conditionFontSize = conditionFontSize,
                feelsLikeDisplay = feelsLikeDisplay,
                unitPrefs = unitPrefs,
                isDaytime = isDaytime,
                iconSize = iconSize,
                currentTemp = currentTemp,
                tempFontSize = tempFontSize
            )(this)
        }

        Spacer(modifier = GlanceModifier.width(8.dp))

        // Forecast takes the rest of the row
        Row(
            modifier = GlanceModifier.defaultWeight(),
            horizontalAlignment = Alignment.End,
            verticalAlignment = Alignment.Top
        ) {
            // End alignment pushes the forecast columns to the right edge of the leftover space.
            ForecastRowContent(data, isDaytime, unitPrefs).run { invoke() }
        }
    }
}
