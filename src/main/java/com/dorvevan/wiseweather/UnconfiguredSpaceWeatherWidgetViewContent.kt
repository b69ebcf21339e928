/*
 * Shows the space-weather widget's unconfigured state: the same top-right refresh icon as the pro
 * wall, with UnconfiguredSpaceWeatherMessage placed between two weighted spacers. Only the refresh
 * action is injected, and invoke needs the enclosing Column's scope to reach defaultWeight.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.size

internal class UnconfiguredSpaceWeatherWidgetViewContent(private val refreshAction: Action) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is 14 dp and runs refreshAction on tap, matching the pro wall header.
            Image(
                provider = ImageProvider(R.drawable.widget_fixed_strip_ic_refresh),
                contentDescription = "Refresh",
                modifier = GlanceModifier.size(14.dp).clickable(refreshAction)
            )
        }
        // Weighted spacers on both sides keep the message vertically centred.
        Spacer(modifier = with(columnScope) { GlanceModifier.defaultWeight() })
        // The inner column spans the full width and centres the message horizontally.
        Column(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            UnconfiguredSpaceWeatherMessage()
        }
        Spacer(modifier = with(columnScope) { GlanceModifier.defaultWeight() })
    }
}
