/*
 * Lays out the body of the unconfigured medium widget inside a column: a refresh icon at the end
 * of a full-width top row, then centerContent centred in the height left below it. It extends
 * ColumnScope because defaultWeight on the spacers is only available within a column or row scope.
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

/**
 * Body of the unconfigured medium space weather widget: a refresh button aligned to the
 * end of the top row, with [centerContent] centred in the remaining vertical space.
 */
@Composable
internal fun ColumnScope.UnconfiguredMediumColumnContent(
    refreshAction: Action,
    centerContent: @Composable ColumnScope.() -> Unit,
) {
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        horizontalAlignment = Alignment.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is 14dp, and tapping it runs the refreshAction supplied by the caller.
        Image(
            provider = ImageProvider(R.drawable.widget_fixed_strip_ic_refresh),
            contentDescription = "Refresh",
            modifier = GlanceModifier
                .size(14.dp)
                .clickable(refreshAction),
        )
    }
    // This spacer and the final one take equal shares of the leftover height, so the centre column
    // sits midway between the top row and the bottom edge.
    Spacer(GlanceModifier.defaultWeight())

    Column(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = centerContent,
    )
    Spacer(GlanceModifier.defaultWeight())
}
