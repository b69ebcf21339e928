/*
 * Holds shared pieces for the medium widget: an action that launches MainActivity, and a full-size
 * tappable "Tap to configure" view. WeatherWidgetMedium builds the action on each render and uses
 * it as the click target in every branch. UnconfiguredMediumWidgetView takes an action as a
 * parameter, so the caller decides what a tap does.
 */
package com.dorvevan.wiseweather

import android.content.ComponentName
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Helper function to create the open app action for medium widget
 */
internal fun createOpenAppActionMedium(context: Context): Action {
    // ComponentName is built from the given context's package, so the launch targets this app's
    // MainActivity explicitly.
    return actionStartActivity(
        ComponentName(context, MainActivity::class.java)
    )
}

/**
 * Medium widget "not configured" view
 */
@Composable
fun UnconfiguredMediumWidgetView(
    openAppAction: Action
) {
    // The box fills the widget and centers its single label, and the whole surface is clickable
    // through openAppAction.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ColorProvider(Color(0xFF191919)))
            .padding(16.dp)
            .clickable(openAppAction),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Tap to configure",
            style = TextStyle(color = ColorProvider(Color.White))
        )
    }
}
