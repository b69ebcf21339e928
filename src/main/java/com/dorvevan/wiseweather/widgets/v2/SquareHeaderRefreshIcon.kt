/*
 * Draws the square header's refresh icon at the resolved location-pin size and fires the given
 * action when tapped.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.layout.size
import com.dorvevan.wiseweather.R

internal class SquareHeaderRefreshIcon(
    private val dimens: ResolvedSquareDimens,
    private val refreshAction: Action
) {
    /**
     * The operator lets a built instance be rendered as a call, for example icon(), inside any
     * Glance composable.
     */
    @Composable
    operator fun invoke() {
        Image(
            provider = ImageProvider(R.drawable.widget_fixed_strip_ic_refresh),
            contentDescription = "Refresh",
            modifier = GlanceModifier
                .size(dimens.locationPin)
                .clickable(refreshAction)
        )
    }
}
