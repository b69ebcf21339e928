/*
 * Connects the medium space weather Glance widget to Android's app widget broadcasts. Lifecycle
 * callbacks, the custom update action and three system actions each call
 * WidgetAutoUpdateScheduler. Update requests go through onUpdate, which hands the redraw to the
 * Glance widget held in glanceAppWidget. Every override calls super first, so the base receiver's
 * own handling runs before the extra work here.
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
 * Receiver specifically for medium space weather widget
 */
class SpaceWeatherWidgetMediumReceiver : GlanceAppWidgetReceiver() {

    /**
     * This is the single widget instance that the base receiver renders. updateAll on it redraws
     * every placed copy, not only the ids passed to onUpdate.
     */
    override val glanceAppWidget: GlanceAppWidget = SpaceWeatherWidgetMedium()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "✅ Medium space weather widget enabled - first widget added")
        WidgetAutoUpdateScheduler.ensureScheduled(context, "SpaceWeatherWidgetMediumReceiver.onEnabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "❌ Medium space weather widget disabled - last widget removed")
        WidgetAutoUpdateScheduler.cancelIfNoWidgets(context, "SpaceWeatherWidgetMediumReceiver.onDisabled")
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        Log.d(TAG, "🔄 Medium space weather widget update requested for ${appWidgetIds.size} widget(s): ${appWidgetIds.joinToString(", ")}")
        WidgetAutoUpdateScheduler.ensureScheduled(context, "SpaceWeatherWidgetMediumReceiver.onUpdate")

        // Use CoroutineScope to handle suspend function
        CoroutineScope(Dispatchers.Main).launch {
            // onUpdate is not a suspend function, so updateAll runs in a new coroutine on the main
            // thread, and onUpdate returns before the redraw finishes. The catch logs a failed
            // update so it does not escape the coroutine.
            try {
                glanceAppWidget.updateAll(context)
                Log.d(TAG, "✅ Glance updateAll triggered from onUpdate")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Glance updateAll failed: ${e.message}", e)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first lets the base receiver dispatch the standard widget broadcasts to
        // onUpdate, onEnabled, onDisabled and onDeleted. The when below only adds handling for
        // extra actions; any other action does nothing more.
        super.onReceive(context, intent)

        when (intent.action) {
            ACTION_UPDATE_WIDGET -> {
                Log.d(TAG, "📥 Manual medium space weather widget update triggered")
                WidgetAutoUpdateScheduler.ensureScheduled(context, ACTION_UPDATE_WIDGET)
                // This looks up the ids of every placed medium widget for this receiver's
                // component. If none are placed, the array is empty and onUpdate still runs,
                // logging 0 widget(s).
                onUpdate(context, AppWidgetManager.getInstance(context),
                    AppWidgetManager.getInstance(context).getAppWidgetIds(
                        ComponentName(context, SpaceWeatherWidgetMediumReceiver::class.java)
                    ))
            }
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_LOCALE_CHANGED -> {
                Log.d(TAG, "⏰ System change detected: ${intent.action}")
                WidgetAutoUpdateScheduler.ensureScheduled(context, intent.action)
                onUpdate(context, AppWidgetManager.getInstance(context),
                    AppWidgetManager.getInstance(context).getAppWidgetIds(
                        ComponentName(context, SpaceWeatherWidgetMediumReceiver::class.java)
                    ))
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        Log.d(TAG, "🗑️ ${appWidgetIds.size} medium space weather widget(s) deleted")
    }

    companion object {
        private const val TAG = "SpaceWeatherWidgetMediumReceiver"
        /**
         * It is public so other code can build this broadcast. Its value differs from the plain
         * receiver's action, so an intent carrying it enters the manual branch only here.
         */
        const val ACTION_UPDATE_WIDGET = "com.dorvevan.wiseweather.UPDATE_SPACE_WEATHER_MEDIUM_WIDGET"
    }
}
