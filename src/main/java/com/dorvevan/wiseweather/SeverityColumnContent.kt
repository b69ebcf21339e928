/*
 * Stacks the left block of the medium widget: a full-width header column, then a header gap, then
 * a column with the metric rows.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height

@Composable
internal fun ColumnScope.SeverityColumnContent(
    d: SpaceMediumDimens,
    data: SpaceWeatherWidgetData,
    shouldStackLabel: Boolean,
    severityLabel: String
) {
    // The builder call returns column content, and that content is invoked here with this inner
    // column's scope as its receiver.
    Column(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            SpaceWeatherMediumViewColumnContent(d, data, shouldStackLabel, severityLabel)(this)
        }
    )
    // This gap sets the space between the header and the wind row.
    Spacer(GlanceModifier.height(d.headerGap))
    Column(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            DataRowsColumnContent(d, data)
        }
    )
}
