/*
 * Connects the strip widget's Glance UI to Android widget broadcasts and keeps the shared
 * auto-update scheduler running while strip widgets exist. Enable and update events ask
 * WidgetAutoUpdateScheduler to ensure it is scheduled, and disable events ask it to cancel only if
 * no widgets remain. Time, timezone and locale broadcasts, plus the custom update action, are sent
 * back through onUpdate. onUpdate then redraws every strip instance in a coroutine, and any
 * failure there is only logged.
 */
package com.dorvevan.wiseweather

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.updateAll

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Glance Receiver for Weather Widget Strip
 * Handles widget lifecycle events and updates
 */
class WeatherWidgetStripReceiver : GlanceAppWidgetReceiver() {

    /**
     * Both the callbacks and the updateAll call in onUpdate act on this single WeatherWidgetStrip
     * instance.
     */
    override val glanceAppWidget: GlanceAppWidget = WeatherWidgetStrip()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "✅ Strip widget enabled")
        WidgetAutoUpdateScheduler.ensureScheduled(context, "WeatherWidgetStripReceiver.onEnabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "❌ Strip widget disabled")
        // Cancelling is left to the scheduler's own widget check rather than done outright,
        // because this callback only reflects the strip provider.
        WidgetAutoUpdateScheduler.cancelIfNoWidgets(context, "WeatherWidgetStripReceiver.onDisabled")
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Log.d(TAG, "🔄 Strip widget update for ${appWidgetIds.size} widget(s)")
        // Every update, whether sent by the system or forwarded from onReceive, makes sure the
        // scheduler is running again.
        WidgetAutoUpdateScheduler.ensureScheduled(context, "WeatherWidgetStripReceiver.onUpdate")

        // Refresh all strip widget instances on the main dispatcher
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // updateAll redraws every placed instance of this widget class, so the
                // appWidgetIds passed in only feed the log count above.
                glanceAppWidget.updateAll(context)
                Log.d(TAG, "✅ Glance updateAll triggered for strip widget")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Glance updateAll failed: ${e.message}", e)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base receiver handles the standard widget broadcasts first, and the when below only
        // adds the extra refresh triggers.
        super.onReceive(context, intent)

        // Refresh on time, timezone or locale changes and on the custom update intent
        when (intent.action) {
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_LOCALE_CHANGED,
            ACTION_UPDATE_WIDGET -> {
                // intent.action is non-null inside this branch because it matched one of the
                // listed actions.
                WidgetAutoUpdateScheduler.ensureScheduled(context, intent.action)
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Looks up every strip instance bound to this receiver; if none exist the array is
                // empty, and onUpdate still runs and logs zero.
                val widgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(context, WeatherWidgetStripReceiver::class.java)
                )
                onUpdate(context, appWidgetManager, widgetIds)
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Log.d(TAG, "🗑️ ${appWidgetIds.size} strip widget(s) deleted")
    }

    companion object {
        /**
         * Intents sent to this receiver must carry exactly this action string to trigger the
         * refresh branch in onReceive.
         */
        const val ACTION_UPDATE_WIDGET = "com.example.wiseweather.UPDATE_STRIP_WIDGET"
        private const val TAG = "WeatherWidgetStrip"
    }
}
