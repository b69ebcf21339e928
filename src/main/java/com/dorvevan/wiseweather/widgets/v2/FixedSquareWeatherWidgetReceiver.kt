/*
 * Handles lifecycle and broadcast events for the fixed square weather widget: it keeps the shared
 * auto-update schedule running and starts refresh work for each placed widget id. Enabling,
 * updating and the listed broadcasts call ensureScheduled, enqueue one
 * FixedSquareWeatherRefreshWorker per id, then redraw all instances on the main dispatcher.
 * Disabling hands the schedule to cancelIfNoWidgets. Deletion removes each deleted id's config and
 * snapshot entries through WidgetDataModule.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.updateAll

import com.dorvevan.wiseweather.WidgetAutoUpdateScheduler
import com.dorvevan.wiseweather.WidgetDataModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FixedSquareWeatherWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = FixedSquareWeatherWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAutoUpdateScheduler.ensureScheduled(context, "FixedSquareWeatherWidgetReceiver.onEnabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Android calls onDisabled when the last instance of this provider is removed, and the
        // schedule is passed to cancelIfNoWidgets rather than being cancelled here.
        WidgetAutoUpdateScheduler.cancelIfNoWidgets(context, "FixedSquareWeatherWidgetReceiver.onDisabled")
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        WidgetAutoUpdateScheduler.ensureScheduled(context, "FixedSquareWeatherWidgetReceiver.onUpdate")
        // One worker is enqueued per id, so an update for ids [3, 7] enqueues two workers.
        appWidgetIds.forEach { appWidgetId ->
            FixedSquareWeatherRefreshWorker.enqueue(
                context = context,
                widgetId = appWidgetId,
            )
        }
        // updateAll is a suspend function, so it runs in a new coroutine on the main dispatcher;
        // the scope is not tied to the receiver, so onUpdate returns before the redraw finishes.
        CoroutineScope(Dispatchers.Main).launch {
            glanceAppWidget.updateAll(context)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Option changes such as a resize only redraw every instance; no refresh worker is
        // enqueued here.
        CoroutineScope(Dispatchers.Main).launch {
            glanceAppWidget.updateAll(context)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        appWidgetIds.forEach { appWidgetId ->
            WidgetDataModule.deleteWidgetData(context, "fixed_square_widget_${appWidgetId}_config")
            WidgetDataModule.deleteWidgetData(context, "fixed_square_widget_${appWidgetId}_snapshot")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass still handles the standard widget broadcasts; the actions below get extra
        // handling on top of that.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_REFRESH,
            Intent.ACTION_LOCALE_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED -> {
                // The intent action string is passed as the caller label.
                WidgetAutoUpdateScheduler.ensureScheduled(context, intent.action)
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, FixedSquareWeatherWidgetReceiver::class.java)
                // The result may be empty, and then no worker is enqueued, but updateAll still
                // runs.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                Log.d(TAG, "Broadcast update for ${appWidgetIds.joinToString()}")
                appWidgetIds.forEach { appWidgetId ->
                    FixedSquareWeatherRefreshWorker.enqueue(
                        context = context,
                        widgetId = appWidgetId,
                    )
                }
                CoroutineScope(Dispatchers.Main).launch {
                    glanceAppWidget.updateAll(context)
                }
            }
        }
    }

    companion object {
        /**
         * Custom action that sends a broadcast into the refresh branch of onReceive.
         */
        const val ACTION_REFRESH = "com.dorvevan.wiseweather.UPDATE_FIXED_SQUARE_WEATHER_WIDGET"
        private const val TAG = "FixedSquareWeatherRcvr"
    }
}
