/*
 * Lays out the medium widget as two full-width rows stacked in a column. The header row comes from
 * MediumHeaderRowContent, then a spacer of sectionSpacerHeight, then the conditions-and-forecast
 * row from CurrentRowContent. locationFontSize and hazardFontSize feed only the header and
 * sectionSpacerHeight is used here. Every other constructor value is forwarded unchanged to
 * CurrentRowContent.
 */
package com.dorvevan.wiseweather

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height

/**
 * Medium widget layout: header (hazard + location), current conditions row, forecasts.
 */
internal class MediumWidgetContent(
    private val sectionSpacerHeight: Dp,
    private val data: WidgetWeatherData,
    private val locationFontSize: TextUnit,
    private val hazardFontSize: TextUnit,
    private val leftColumnWidth: Dp,
    private val conditionFontSize: TextUnit,
    private val feelsLikeDisplay: kotlin.Int,
    private val unitPrefs: WidgetUnitPreferences,
    private val isDaytime: Boolean,
    private val iconSize: Dp,
    private val currentTemp: kotlin.Int,
    private val tempFontSize: TextUnit
) {
    /**
     * Must be invoked from a ColumnScope; the rows appear top to bottom in the order they are
     * emitted.
     */
    @androidx.compose.runtime.Composable
    operator fun ColumnScope.invoke() {
        // Header row: hazard + location
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // If data.hazard is non-empty, its text takes the leftover width through defaultWeight
            // and shoves the location to the right end. Otherwise the location alone sits at the
            // start because the row is Start-aligned.
            MediumHeaderRowContent(data, locationFontSize, hazardFontSize).run { invoke() }
        }

        // Vertical gap between the header and the conditions row, sized by the caller.
        Spacer(modifier = GlanceModifier.height(sectionSpacerHeight))

        // Current conditions and forecast row
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.Top
        ) {
            // run supplies this Row's RowScope, which CurrentRowContent's invoke requires. Top
            // alignment lines up the top of the condition column with the top of the forecast
            // columns.
            CurrentRowContent(
                leftColumnWidth = leftColumnWidth,
                data = data,
                conditionFontSize = conditionFontSize,
                feelsLikeDisplay = feelsLikeDisplay,
                unitPrefs = unitPrefs,
                isDaytime = isDaytime,
                iconSize = iconSize,
                currentTemp = currentTemp,
                tempFontSize = tempFontSize
            ).run { invoke() }
        }
    }
}
