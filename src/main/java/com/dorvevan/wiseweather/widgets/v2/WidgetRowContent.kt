/*
 * Assembles the main header row: location pin, then a weighted inner row holding the city and
 * optional hazard badge, then a 14dp refresh icon. The inner row takes all the width left over by
 * the two icons, so the refresh icon stays at the end. Tapping the inner row opens the app, and
 * tapping the icon triggers a refresh.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import com.dorvevan.wiseweather.R
import com.dorvevan.wiseweather.WidgetWeatherData

internal class WidgetRowContent(
    private val dimens: MediumHourlyDimens,
    private val openAppAction: Action,
    private val refreshAction: Action,
    private val city: String,
    private val data: WidgetWeatherData,
) {
    @Composable
    operator fun invoke(column: RowScope) {
        Image(
            provider = ImageProvider(R.drawable.widget_fixed_strip_ic_location),
            contentDescription = "Location",
            modifier = GlanceModifier.size(dimens.locationPinSize),
        )
        Spacer(modifier = GlanceModifier.width(dimens.locationPinGap))
        // defaultWeight needs the RowScope receiver, taken here from the column argument.
        // clickable is applied after it, so the whole weighted area is tappable, not just the
        // text.
        Row(
            modifier = with(column) { GlanceModifier.defaultWeight() }
                .clickable(openAppAction),
            horizontalAlignment = Alignment.Horizontal.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = { LocationRowContent(city, dimens, data).invoke(this) },
        )
        Image(
            provider = ImageProvider(R.drawable.widget_fixed_strip_ic_refresh),
            contentDescription = "Refresh",
            modifier = GlanceModifier.size(14.dp)
                .clickable(refreshAction),
        )
    }
}
