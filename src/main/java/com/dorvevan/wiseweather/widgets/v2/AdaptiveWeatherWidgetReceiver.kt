/*
 * Hosts the Glance-based adaptive weather widget and ties its lifecycle to the shared auto-update
 * schedule. Enabling, each update and the custom, locale, timezone and time broadcasts ask
 * WidgetAutoUpdateScheduler to ensure scheduling, and disabling calls cancelIfNoWidgets. Refreshes
 * launch updateAll on a main-thread coroutine, which redraws every instance. Deleting instances
 * removes their stored config and snapshot entries from WidgetDataModule.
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

class AdaptiveWeatherWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = AdaptiveWeatherWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAutoUpdateScheduler.ensureScheduled(context, "AdaptiveWeatherWidgetReceiver.onEnabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAutoUpdateScheduler.cancelIfNoWidgets(context, "AdaptiveWeatherWidgetReceiver.onDisabled")
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        Log.d(TAG, "Adaptive V2 update requested for ${appWidgetIds.joinToString()}")

        WidgetAutoUpdateScheduler.ensureScheduled(context, "AdaptiveWeatherWidgetReceiver.onUpdate")

        // The scope is created per call and not kept, and updateAll redraws every instance of this
        // widget, not only those in appWidgetIds.
        CoroutineScope(Dispatchers.Main).launch {
            glanceAppWidget.updateAll(context)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Keys are built from the widget id: id 42 removes "adaptive_widget_42_config" and
        // "adaptive_widget_42_snapshot".
        appWidgetIds.forEach { widgetId ->
            Log.d(TAG, "Cleaning up data for deleted adaptive widget $widgetId")
            WidgetDataModule.deleteWidgetData(context, "adaptive_widget_${widgetId}_config")
            WidgetDataModule.deleteWidgetData(context, "adaptive_widget_${widgetId}_snapshot")
        }
    }

    override fun onReceive(context: Context, intent: android.content.Intent) {
        // The superclass runs first, so the standard app-widget broadcasts are still dispatched to
        // onUpdate, onDeleted and the other callbacks.
        super.onReceive(context, intent)
        // The first string equals ACTION_REFRESH_WIDGET. Any other action is ignored here after
        // the superclass has handled it.
        when (intent.action) {
            "com.example.wiseweather.UPDATE_ADAPTIVE_WEATHER_WIDGET",
            Intent.ACTION_LOCALE_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED -> {
                // The matched action string is passed as the reason label.
                WidgetAutoUpdateScheduler.ensureScheduled(context, intent.action)
                val manager = AppWidgetManager.getInstance(context)
                // These ids are only logged, because the updateAll below covers all instances
                // anyway.
                val widgetIds = manager.getAppWidgetIds(
                    ComponentName(context, AdaptiveWeatherWidgetReceiver::class.java)
                )
                Log.d(TAG, "Adaptive V2 broadcast update requested for ${widgetIds.joinToString()}")
                CoroutineScope(Dispatchers.Main).launch {
                    glanceAppWidget.updateAll(context)
                }
            }
        }
    }

    companion object {
        private const val TAG = "AdaptiveWeatherReceiver"
        const val ACTION_REFRESH_WIDGET = "com.example.wiseweather.UPDATE_ADAPTIVE_WEATHER_WIDGET"
    }
}
