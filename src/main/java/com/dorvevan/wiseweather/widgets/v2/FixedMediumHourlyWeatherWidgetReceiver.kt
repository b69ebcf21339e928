/*
 * Wires the fixed medium hourly weather widget into the Android app-widget lifecycle. Enabling,
 * updating and the refresh or time, timezone and locale broadcasts all ask
 * WidgetAutoUpdateScheduler to keep its schedule, and update paths enqueue one
 * FixedMediumHourlyWeatherRefreshWorker per widget id before redrawing every instance. Deleting an
 * instance removes its stored config and snapshot entries. Disabling the last instance hands
 * cancellation to the scheduler.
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

class FixedMediumHourlyWeatherWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = FixedMediumHourlyWeatherWidget()

    /**
     * Runs when the first instance of this provider is placed, so the periodic schedule exists
     * before any data refresh is needed.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAutoUpdateScheduler.ensureScheduled(
            context,
            "FixedMediumHourlyWeatherWidgetReceiver.onEnabled"
        )
    }

    /**
     * Runs when the last instance of this provider is removed; the scheduler is left to decide
     * whether other widgets still need it.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAutoUpdateScheduler.cancelIfNoWidgets(
            context,
            "FixedMediumHourlyWeatherWidgetReceiver.onDisabled"
        )
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        WidgetAutoUpdateScheduler.ensureScheduled(
            context,
            "FixedMediumHourlyWeatherWidgetReceiver.onUpdate"
        )
        // Each id gets its own worker, so one failing widget refresh does not block the others.
        appWidgetIds.forEach { FixedMediumHourlyWeatherRefreshWorker.enqueue(context, it) }

        // Redraws all instances right away with whatever state is already stored, without waiting
        // for the workers to finish.
        CoroutineScope(Dispatchers.Main).launch {
            glanceAppWidget.updateAll(context)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Keys are built from the widget id, e.g. id 42 gives
        // "fixed_medium_hourly_widget_42_config" and "fixed_medium_hourly_widget_42_snapshot".
        appWidgetIds.forEach { id ->
            WidgetDataModule.deleteWidgetData(context, "fixed_medium_hourly_widget_${id}_config")
            WidgetDataModule.deleteWidgetData(context, "fixed_medium_hourly_widget_${id}_snapshot")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // super.onReceive has already handled the standard app-widget actions. Other actions fall
        // through this when and do nothing here.
        when (intent.action) {
            ACTION_REFRESH,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_LOCALE_CHANGED,
            Intent.ACTION_TIME_CHANGED -> {
                WidgetAutoUpdateScheduler.ensureScheduled(context, intent.action)
                // The id list is read from the system rather than the intent, because these
                // broadcasts carry no widget ids. The list may be empty.
                val widgetIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(
                        ComponentName(
                            context,
                            FixedMediumHourlyWeatherWidgetReceiver::class.java
                        )
                    )
                Log.d(TAG, "Broadcast update for ${widgetIds.joinToString()}")
                widgetIds.forEach { widgetId ->
                    FixedMediumHourlyWeatherRefreshWorker.enqueue(context, widgetId)
                }

                CoroutineScope(Dispatchers.Main).launch {
                    glanceAppWidget.updateAll(context)
                }
            }
        }
    }

    companion object {
        /**
         * Custom action other components can broadcast to force a refresh of every instance.
         */
        const val ACTION_REFRESH = "com.dorvevan.wiseweather.UPDATE_FIXED_MEDIUM_HOURLY_WEATHER_WIDGET"
        private const val TAG = "FixedMediumHourlyRcvr"
    }
}
