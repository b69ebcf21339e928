/*
 * Handles a tap on the radar widget by reading the deep link carried in the action parameters,
 * falling back to the bare radar link, and opening MainActivity with it as a VIEW intent.
 */
package com.dorvevan.wiseweather.widgets.radar

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.dorvevan.wiseweather.MainActivity

class RadarWidgetOpenAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        val deepLink = parameters[PARAM_RADAR_DEEP_LINK] ?: "everythingwx:///radar"
        val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
            // The explicit component and package bind the VIEW intent to this app's MainActivity,
            // so another app handling the same scheme cannot receive it.
            component = ComponentName(context, MainActivity::class.java)
            `package` = context.packageName
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP with
            // SINGLE_TOP hands the intent to an existing MainActivity at the top of the task
            // instead of creating another one.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    or Intent.FLAG_ACTIVITY_NEW_TASK
            )
        }
        context.startActivity(launchIntent)
    }
}
