/*
 * Glance receiver for the fixed-strip weather widget that links widget lifecycle events to the
 * shared auto-update scheduler and to per-widget refresh work. Placement, updates and the custom
 * refresh, time, timezone and locale broadcasts all do the same three things: ensure the schedule
 * exists, enqueue one FixedStripWeatherRefreshWorker per widget id, and redraw every instance with
 * updateAll. When an instance is deleted, its stored config and snapshot entries are removed.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.updateAll
import com.dorvevan.wiseweather.WidgetAutoUpdateScheduler
import com.dorvevan.wiseweather.WidgetDataModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FixedStripWeatherWidgetReceiver : GlanceAppWidgetReceiver() {
    companion object {
        private const val TAG = "FixedStripWeatherRcvr"
        /**
         * Custom action that onReceive handles in the same way as the system time, timezone and
         * locale broadcasts.
         */
        const val ACTION_REFRESH = "com.dorvevan.wiseweather.UPDATE_FIXED_STRIP_WEATHER_WIDGET"
    }

    override val glanceAppWidget: GlanceAppWidget = FixedStripWeatherWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAutoUpdateScheduler.ensureScheduled(context, "FixedStripWeatherWidgetReceiver.onEnabled")
    }

    /**
     * Android calls this when the last instance of this provider is removed.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAutoUpdateScheduler.cancelIfNoWidgets(context, "FixedStripWeatherWidgetReceiver.onDisabled")
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        WidgetAutoUpdateScheduler.ensureScheduled(context, "FixedStripWeatherWidgetReceiver.onUpdate")
        // Each id gets its own worker so each instance refreshes its own data, while updateAll
        // redraws at once with whatever state is already stored.
        appWidgetIds.forEach { FixedStripWeatherRefreshWorker.enqueue(context, it) }
        // This scope is not tied to the receiver and the launch is not awaited, so onUpdate
        // returns before the redraw finishes.
        CoroutineScope(Dispatchers.Main).launch { glanceAppWidget.updateAll(context) }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // The keys are built from the id, for example id 42 gives "fixed_strip_widget_42_config",
        // and must match the keys used when the data was stored.
        appWidgetIds.forEach { appWidgetId ->
            WidgetDataModule.deleteWidgetData(context, "fixed_strip_widget_${appWidgetId}_config")
            WidgetDataModule.deleteWidgetData(context, "fixed_strip_widget_${appWidgetId}_snapshot")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so Glance still handles the standard widget actions, and the when below
        // only adds the extra ones.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_REFRESH, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_LOCALE_CHANGED -> {
                WidgetAutoUpdateScheduler.ensureScheduled(context, intent.action)
                val mgr = AppWidgetManager.getInstance(context)
                // These broadcasts carry no widget ids, so they are read from the manager; an
                // empty array enqueues nothing, but updateAll still runs.
                val ids = mgr.getAppWidgetIds(ComponentName(context, FixedStripWeatherWidgetReceiver::class.java))
                Log.d(TAG, "Broadcast update for ${ids.joinToString()}")
                ids.forEach { FixedStripWeatherRefreshWorker.enqueue(context, it) }
                CoroutineScope(Dispatchers.Main).launch { glanceAppWidget.updateAll(context) }
            }
        }
    }
}
