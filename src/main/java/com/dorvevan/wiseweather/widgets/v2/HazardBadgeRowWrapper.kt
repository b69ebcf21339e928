/*
 * Wraps the hazard badge contents in a start-aligned, vertically centred Row, as a no-argument
 * composable that can be passed straight to a Box's content.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import com.dorvevan.wiseweather.WidgetWeatherData

internal class HazardBadgeRowWrapper(
    private val dimens: MediumHourlyDimens,
    private val hazard: String,
    private val data: WidgetWeatherData,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A new content object is built on each composition and invoked with this RowScope.
        Row(
            horizontalAlignment = Alignment.Horizontal.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = { HazardBadgeRowContent(dimens, hazard, data).invoke(this) },
        )
    }
}
