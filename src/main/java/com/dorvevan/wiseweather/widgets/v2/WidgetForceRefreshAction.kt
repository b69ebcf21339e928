/*
 * Handles a tap on a widget's manual refresh control. It reads the widget ID and kind from the
 * action parameters and makes sure periodic updates are scheduled. It then starts a refresh that
 * fits the kind. Weather and radar kinds enqueue their worker with no delay and also request an
 * immediate scheduler refresh. Space-weather kinds instead store a force-refresh timestamp and
 * broadcast an update to their receiver.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

import com.dorvevan.wiseweather.SpaceWeatherWidgetMediumReceiver
import com.dorvevan.wiseweather.SpaceWeatherWidgetReceiver
import com.dorvevan.wiseweather.WidgetAutoUpdateScheduler
import com.dorvevan.wiseweather.WidgetDataModule
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetRefreshWorker

class WidgetForceRefreshAction : ActionCallback {

    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // A missing ID becomes -1, so it is rejected the same way as a negative ID, and nothing is
        // scheduled or enqueued.
        val widgetId = parameters[PARAM_WIDGET_ID] ?: -1
        if (widgetId < 0) {
            Log.w("WidgetForceRefreshAction", "Missing widget ID for force refresh action")
            return
        }

        val widgetKind = parameters[PARAM_WIDGET_KIND]
        // This runs before the kind dispatch for every valid ID, so even an unknown kind re-arms
        // the schedule. A null kind shows up as "null" in the reason.
        WidgetAutoUpdateScheduler.ensureScheduled(
            context = context,
            reason = "WidgetForceRefreshAction.$widgetKind",
        )
        when (widgetKind) {
            "radar" -> {
                // The zero delay starts the radar job for this widget at once. The scheduler
                // refresh below is requested as well.
                RadarWidgetRefreshWorker.enqueue(
                    context,
                    widgetId,
                    true,
                    delayMs = 0L,
                )
                WidgetAutoUpdateScheduler.triggerImmediateRefresh(
                    context = context,
                    reason = "manual_radar",
                )
            }
            "space_small" -> {
                triggerSpaceWeatherRefresh(
                    context = context,
                    widgetId = widgetId,
                    receiverClass = SpaceWeatherWidgetReceiver::class.java,
                    action = "com.dorvevan.wiseweather.UPDATE_SPACE_WEATHER_WIDGET",
                )
            }
            "space_medium" -> {
                triggerSpaceWeatherRefresh(
                    context = context,
                    widgetId = widgetId,
                    receiverClass = SpaceWeatherWidgetMediumReceiver::class.java,
                    action = "com.dorvevan.wiseweather.UPDATE_SPACE_WEATHER_MEDIUM_WIDGET",
                )
            }
            "fixed_square" -> {
                FixedSquareWeatherRefreshWorker.enqueue(
                    context,
                    widgetId,
                    0L,
                )
                WidgetAutoUpdateScheduler.triggerImmediateRefresh(
                    context = context,
                    reason = "manual_fixed_square",
                )
            }
            "fixed_strip" -> {
                FixedStripWeatherRefreshWorker.enqueue(
                    context,
                    widgetId,
                    0L,
                )
                WidgetAutoUpdateScheduler.triggerImmediateRefresh(
                    context = context,
                    reason = "manual_fixed_strip",
                )
            }
            "fixed_medium_hourly" -> {
                FixedMediumHourlyWeatherRefreshWorker.enqueue(
                    context,
                    widgetId,
                    0L,
                )
                WidgetAutoUpdateScheduler.triggerImmediateRefresh(
                    context = context,
                    reason = "manual_fixed_medium_hourly",
                )
            }
            "adaptive" -> {
                AdaptiveWeatherRefreshWorker.enqueue(
                    context,
                    widgetId,
                    0L,
                )
                WidgetAutoUpdateScheduler.triggerImmediateRefresh(
                    context = context,
                    reason = "manual_adaptive",
                )
            }
            else -> {
                // Unknown or null kinds fall back to the adaptive worker, with a reason that keeps
                // them apart from real adaptive taps.
                AdaptiveWeatherRefreshWorker.enqueue(
                    context,
                    widgetId,
                    0L,
                )
                WidgetAutoUpdateScheduler.triggerImmediateRefresh(
                    context = context,
                    reason = "manual_unknown",
                )
            }
        }

        // A null kind is logged as "unknown" here.
        Log.d("WidgetForceRefreshAction", "Manual refresh requested for widgetId=$widgetId kind=${widgetKind ?: "unknown"}")
    }

    /**
     * The timestamp is stored before the broadcast is sent, so it is already in widget data when
     * the receiver gets the intent.
     */
    private fun triggerSpaceWeatherRefresh(
        context: Context,
        widgetId: Int,
        receiverClass: Class<*>,
        action: String,
    ) {
        // This gives seconds as a Double with a fraction: 1500 ms becomes 1.5, which is stored as
        // the string "1.5".
        val nowSeconds = System.currentTimeMillis() / 1000.0
        WidgetDataModule.setWidgetData(
            context = context,
            key = "forceRefreshSpaceWeatherTimestamp",
            value = nowSeconds.toString(),
        )
        context.sendBroadcast(
            Intent(action).apply {
                // The explicit component delivers the intent only to this app's given receiver
                // class.
                component = ComponentName(context, receiverClass)
                // Only the tapped widget's ID is sent, as a one-element array under the standard
                // widget IDs extra.
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            },
        )
    }
}
