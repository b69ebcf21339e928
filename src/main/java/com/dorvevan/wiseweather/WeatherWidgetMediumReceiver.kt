package com.dorvevan.wiseweather

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.updateAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * BroadcastReceiver for the medium weather widget.
 * Handles widget lifecycle and update requests from the system.
 */
class WeatherWidgetMediumReceiver : GlanceAppWidgetReceiver() {

    /**
     * ACTION_UPDATE_WIDGET is public so other code can build the refresh intent. It differs from
     * WeatherWidgetReceiver's action string, so a refresh sent for one receiver matches no branch
     * in the other.
     */
    companion object {
        private const val TAG = "WeatherWidgetMedium"
        const val ACTION_UPDATE_WIDGET = "com.dorvevan.wiseweather.UPDATE_MEDIUM_WIDGET"
    }

    override val glanceAppWidget: GlanceAppWidget = WeatherWidgetMedium()

    /**
     * Called when the first widget is placed on the home screen.
     * Makes sure automatic updates are scheduled.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "\u2705 Medium widget enabled - first widget added")
        WidgetAutoUpdateScheduler.ensureScheduled(context, "WeatherWidgetMediumReceiver.onEnabled")
    }

    /**
     * Called when the last widget is removed from the home screen.
     * Cancels automatic updates if no widgets remain.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "\u274c Medium widget disabled - last widget removed")
        WidgetAutoUpdateScheduler.cancelIfNoWidgets(context, "WeatherWidgetMediumReceiver.onDisabled")
    }

    /**
     * Called when widgets need to be updated (system, user action, or scheduled update).
     * Updates ALL medium widgets with the same data.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        Log.d(TAG, "\ud83d\udd04 Medium widget update requested for ${appWidgetIds.size} widget(s): ${appWidgetIds.joinToString(", ")}")

        // The scheduler is called on every update, not only in onEnabled, so each update path also
        // goes through ensureScheduled.
        WidgetAutoUpdateScheduler.ensureScheduled(context, "WeatherWidgetMediumReceiver.onUpdate")

        Log.d(TAG, "\u2705 Updating all ${appWidgetIds.size} medium widget(s): ${appWidgetIds.joinToString(", ")}")
        // updateAll suspends, so it runs in a coroutine on the main dispatcher and onUpdate
        // returns before rendering finishes. It redraws every placed medium widget, not only
        // appWidgetIds, which are just logged.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val widget = glanceAppWidget
                widget.updateAll(context)
                Log.d(TAG, "\u2705 Glance updateAll triggered from onUpdate")
            } catch (e: Exception) {
                Log.e(TAG, "\u274c Glance updateAll failed: ${e.message}", e)
            }
        }
    }

    /**
     * Handle the manual refresh action and system time, timezone and locale changes.
     */
    override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onEnabled, onDisabled and
        // onDeleted. The when below only adds custom and system actions, and a null action matches
        // no branch.
        super.onReceive(context, intent)

        when (intent.action) {
            ACTION_UPDATE_WIDGET -> {
                Log.d(TAG, "\ud83d\udce5 Manual medium widget update triggered")
                WidgetAutoUpdateScheduler.ensureScheduled(context, ACTION_UPDATE_WIDGET)

                // Get all medium widget IDs and update them
                val appWidgetManager = android.appwidget.AppWidgetManager.getInstance(context)
                // The ComponentName of this receiver limits the IDs to medium widgets. With none
                // placed the array is empty and onUpdate still runs.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(
                    android.content.ComponentName(context, WeatherWidgetMediumReceiver::class.java)
                )
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
            // Time, timezone and locale changes take the same path as a manual refresh, including
            // the schedule check.
            android.content.Intent.ACTION_TIMEZONE_CHANGED,
            android.content.Intent.ACTION_LOCALE_CHANGED,
            android.content.Intent.ACTION_TIME_CHANGED -> {
                Log.d(TAG, "\u23f0 System change detected: ${intent.action}")
                WidgetAutoUpdateScheduler.ensureScheduled(context, intent.action)
                // Trigger an update
                val appWidgetManager = android.appwidget.AppWidgetManager.getInstance(context)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(
                    android.content.ComponentName(context, WeatherWidgetMediumReceiver::class.java)
                )
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
        }
    }

    /**
     * Called when a specific widget instance is removed.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Log.d(TAG, "\ud83d\uddd1\ufe0f ${appWidgetIds.size} medium widget(s) deleted")
    }
}
