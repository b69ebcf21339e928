/*
 * Pushes fresh Glance state into one fixed medium hourly widget instance and redraws it, falling
 * back to wider refreshes when that instance cannot be reached. It first resolves the Glance id
 * for the platform widget id, then writes the background style, forecast type and an update
 * timestamp into that instance's state before calling update. If no id is found or the direct
 * update throws, it tries updateAll. It also broadcasts ACTION_APPWIDGET_UPDATE for the single id
 * to the receiver, whose onUpdate enqueues a refresh worker for it.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.updateAll
import androidx.glance.appwidget.state.updateAppWidgetState
import kotlinx.coroutines.delay

object FixedMediumHourlyWeatherWidgetUpdater {
    private const val TAG = "FixedMediumHourlyUpdater"

    suspend fun updateWidget(context: Context, widgetId: Int) {
        val widgetManager = GlanceAppWidgetManager(context)
        var glanceId: GlanceId? = null

        // The Glance id may not be registered yet right after the widget is added, so retry briefly.
        for (attempt in 1..10) {
            // Up to 10 lookups with a 100 ms pause between them. No pause follows the last
            // attempt, so the total waiting is at most 900 ms.
            glanceId = try {
                widgetManager.getGlanceIdBy(widgetId)
            } catch (_: Exception) {
                null
            }
            if (glanceId != null) break
            if (attempt < 10) delay(100)
        }

        // Second lookup path: scan every Glance id of this widget class and match by app widget
        // id. A candidate that throws counts as a non-match, so one bad entry does not stop the
        // scan.
        if (glanceId == null) {
            glanceId = try {
                widgetManager.getGlanceIds(FixedMediumHourlyWeatherWidget::class.java)
                    .firstOrNull { candidate ->
                        try {
                            widgetManager.getAppWidgetId(candidate) == widgetId
                        } catch (_: Exception) {
                            false
                        }
                    }
            } catch (_: Exception) {
                null
            }
        }

        if (glanceId != null) {
            val config = AdaptiveWeatherRepository.loadConfig(
                context,
                widgetId,
                WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY
            )
            // A missing config, such as before the user has finished configuration, falls back to
            // "colored" and "hourly" so the state keys are always written.
            val resolvedBackgroundStyle = config?.backgroundStyle ?: "colored"
            val resolvedForecastType = config?.forecastType ?: "hourly"

            try {
                updateAppWidgetState(context, glanceId) { prefs ->
                    prefs[FixedMediumHourlyWeatherWidget.BACKGROUND_STYLE_KEY] = resolvedBackgroundStyle
                    prefs[FixedMediumHourlyWeatherWidget.FORECAST_TYPE_KEY] = resolvedForecastType
                    // Stored as a string of epoch milliseconds and written on every call, so each
                    // call changes the state.
                    prefs[FixedMediumHourlyWeatherWidget.DATA_UPDATE_TIMESTAMP_KEY] =
                        System.currentTimeMillis().toString()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Glance state update failed: ${e.message}")
            }

            try {
                // Runs even if the state write above failed, so the widget can still redraw with
                // its existing state.
                FixedMediumHourlyWeatherWidget().update(context, glanceId)
                // Returning here skips both fallbacks, which are reached only when no Glance id
                // was found or the direct update threw.
                return
            } catch (e: Exception) {
                Log.w(TAG, "Direct update failed: ${e.message}")
            }
        }

        // Fallbacks when the direct update was not possible: refresh all instances, then ask the receiver.
        try {
            FixedMediumHourlyWeatherWidget().updateAll(context)
        } catch (e: Exception) {
            Log.w(TAG, "updateAll failed: ${e.message}")
        }

        try {
            // An explicit component and a single-id extra make this broadcast reach only this
            // receiver's onUpdate, for this widget alone.
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                component = ComponentName(context, FixedMediumHourlyWeatherWidgetReceiver::class.java)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            }
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Broadcast fallback failed: ${e.message}")
        }
    }
}
