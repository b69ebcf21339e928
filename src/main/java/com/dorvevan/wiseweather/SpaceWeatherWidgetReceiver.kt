/*
 * Connects the standard space weather Glance widget to Android's app widget broadcasts. Lifecycle
 * callbacks, a custom update action and the time, timezone and locale broadcasts each call
 * WidgetAutoUpdateScheduler. Every update path ends in onUpdate, which asks the Glance widget held
 * in glanceAppWidget to redraw. Each override calls super before its own work.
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
 * Receiver for the space weather widget
 */
class SpaceWeatherWidgetReceiver : GlanceAppWidgetReceiver() {

    /**
     * This is the widget instance the base receiver renders. Calling updateAll on it refreshes all
     * placed copies, whatever ids onUpdate received.
     */
    override val glanceAppWidget: GlanceAppWidget = SpaceWeatherWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "✅ Space weather widget enabled - first widget added")
        WidgetAutoUpdateScheduler.ensureScheduled(context, "SpaceWeatherWidgetReceiver.onEnabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "❌ Space weather widget disabled - last widget removed")
        WidgetAutoUpdateScheduler.cancelIfNoWidgets(context, "SpaceWeatherWidgetReceiver.onDisabled")
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        Log.d(TAG, "🔄 Space weather widget update requested for ${appWidgetIds.size} widget(s): ${appWidgetIds.joinToString(", ")}")
        WidgetAutoUpdateScheduler.ensureScheduled(context, "SpaceWeatherWidgetReceiver.onUpdate")

        // Use CoroutineScope to handle suspend function
        CoroutineScope(Dispatchers.Main).launch {
            // updateAll is a suspend call, and onUpdate cannot suspend, so it is launched on the
            // main dispatcher. onUpdate returns at once, and any exception from the redraw is
            // caught and only logged.
            try {
                glanceAppWidget.updateAll(context)
                Log.d(TAG, "✅ Glance updateAll triggered from onUpdate")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Glance updateAll failed: ${e.message}", e)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super handles the standard widget broadcasts and routes them to the lifecycle overrides.
        // The when adds only the custom action and the three system changes, and other actions get
        // no further handling.
        super.onReceive(context, intent)

        when (intent.action) {
            ACTION_UPDATE_WIDGET -> {
                Log.d(TAG, "📥 Manual space weather widget update triggered")
                WidgetAutoUpdateScheduler.ensureScheduled(context, ACTION_UPDATE_WIDGET)
                // This fetches all ids registered for this receiver's component and feeds them to
                // onUpdate. An empty array, when no widget is placed, still triggers updateAll and
                // a log of 0 widget(s).
                onUpdate(context, AppWidgetManager.getInstance(context),
                    AppWidgetManager.getInstance(context).getAppWidgetIds(
                        ComponentName(context, SpaceWeatherWidgetReceiver::class.java)
                    ))
            }
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_LOCALE_CHANGED -> {
                Log.d(TAG, "⏰ System change detected: ${intent.action}")
                WidgetAutoUpdateScheduler.ensureScheduled(context, intent.action)
                onUpdate(context, AppWidgetManager.getInstance(context),
                    AppWidgetManager.getInstance(context).getAppWidgetIds(
                        ComponentName(context, SpaceWeatherWidgetReceiver::class.java)
                    ))
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Log.d(TAG, "🗑️ ${appWidgetIds.size} space weather widget(s) deleted")
    }

    companion object {
        private const val TAG = "SpaceWeatherWidgetReceiver"
        /**
         * Its value differs from the medium receiver's action string, so a broadcast with it is
         * matched only by this receiver's when.
         */
        const val ACTION_UPDATE_WIDGET = "com.dorvevan.wiseweather.UPDATE_SPACE_WEATHER_WIDGET"
    }
}
