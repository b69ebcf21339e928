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
 * BroadcastReceiver for the weather widget.
 * Handles widget lifecycle and update requests from the system.
 */
class WeatherWidgetReceiver : GlanceAppWidgetReceiver() {

    /**
     * ACTION_UPDATE_WIDGET is public so other code can build the refresh intent. It differs from
     * the medium receiver's action string, so each receiver reacts only to its own refresh.
     */
    companion object {
        private const val TAG = "WeatherWidgetReceiver"
        const val ACTION_UPDATE_WIDGET = "com.dorvevan.wiseweather.UPDATE_WIDGET"
    }

    override val glanceAppWidget: GlanceAppWidget = WeatherWidget()

    /**
     * Called when the first widget is placed on the home screen.
     * Makes sure automatic updates are scheduled.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "\u2705 Widget enabled - first widget added")
        WidgetAutoUpdateScheduler.ensureScheduled(context, "WeatherWidgetReceiver.onEnabled")
    }

    /**
     * Called when the last widget is removed from the home screen.
     * Cancels automatic updates if no widgets remain.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "\u274c Widget disabled - last widget removed")
        WidgetAutoUpdateScheduler.cancelIfNoWidgets(context, "WeatherWidgetReceiver.onDisabled")
    }

    /**
     * Called when widgets need to be updated (system, user action, or scheduled update).
     * Updates ALL widgets with the same data.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        Log.d(TAG, "\ud83d\udd04 Widget update requested for ${appWidgetIds.size} widget(s): ${appWidgetIds.joinToString(", ")}")

        // Running the scheduler check on each update means a refresh from any source also passes
        // through ensureScheduled.
        WidgetAutoUpdateScheduler.ensureScheduled(context, "WeatherWidgetReceiver.onUpdate")

        Log.d(TAG, "\u2705 Updating all ${appWidgetIds.size} widget(s): ${appWidgetIds.joinToString(", ")}")
        // updateAll is a suspend function, so it is launched on the main dispatcher and onUpdate
        // returns without waiting. Every placed instance of WeatherWidget is redrawn, whatever
        // appWidgetIds holds.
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
        // super routes the standard widget broadcasts to the lifecycle callbacks above. Only
        // actions it leaves alone need the when below, and a null action matches nothing.
        super.onReceive(context, intent)

        when (intent.action) {
            ACTION_UPDATE_WIDGET -> {
                Log.d(TAG, "\ud83d\udce5 Manual widget update triggered")
                WidgetAutoUpdateScheduler.ensureScheduled(context, ACTION_UPDATE_WIDGET)

                // Get all widget IDs and update them
                val appWidgetManager = android.appwidget.AppWidgetManager.getInstance(context)
                // The IDs are scoped to this receiver's ComponentName, so medium widgets are
                // excluded. If none are placed the array is empty, yet onUpdate is still called.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(
                    android.content.ComponentName(context, WeatherWidgetReceiver::class.java)
                )
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
            android.content.Intent.ACTION_TIMEZONE_CHANGED,
            android.content.Intent.ACTION_LOCALE_CHANGED,
            android.content.Intent.ACTION_TIME_CHANGED -> {
                Log.d(TAG, "\u23f0 System change detected: ${intent.action}")
                WidgetAutoUpdateScheduler.ensureScheduled(context, intent.action)
                // Trigger an update
                val appWidgetManager = android.appwidget.AppWidgetManager.getInstance(context)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(
                    android.content.ComponentName(context, WeatherWidgetReceiver::class.java)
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
        Log.d(TAG, "\ud83d\uddd1\ufe0f ${appWidgetIds.size} widget(s) deleted")
    }
}
