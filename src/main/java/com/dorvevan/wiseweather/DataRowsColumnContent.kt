/*
 * Renders the wind, Bz and density rows with a gap between rows but none after the last; each null
 * field shows as "--" instead of a number and unit.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height

@Composable
internal fun ColumnScope.DataRowsColumnContent(
    d: SpaceMediumDimens,
    data: SpaceWeatherWidgetData
) {
    val windStr = data.solarWindSpeed?.let { "$it km/s" } ?: "--"
    CompactSpaceWeatherDataRow("Wind", windStr, d.metricLabelSp, d.metricValueSp, d.metricUnitSp)
    Spacer(GlanceModifier.height(d.metricGap))

    // Bz keeps one decimal in the default locale, so 3.14 renders as "3.1 nT".
    val bzStr = data.bzValue?.let { "%.1f nT".format(it) } ?: "--"
    CompactSpaceWeatherDataRow("Bz", bzStr, d.metricLabelSp, d.metricValueSp, d.metricUnitSp)
    Spacer(GlanceModifier.height(d.metricGap))

    val densityStr = data.density?.let { "%.1f p/cm³".format(it) } ?: "--"
    CompactSpaceWeatherDataRow("Density", densityStr, d.metricLabelSp, d.metricValueSp, d.metricUnitSp)
}
