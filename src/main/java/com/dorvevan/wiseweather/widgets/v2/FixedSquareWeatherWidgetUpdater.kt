/*
 * Renders a single fixed square widget instance again, with fallbacks when that instance cannot be
 * reached. updateWidget resolves the Glance id for an app widget id, writes the configured
 * background style and a timestamp into Glance state, then updates that instance. If no id is
 * found or the direct update throws, it redraws every instance and broadcasts APPWIDGET_UPDATE for
 * the id to FixedSquareWeatherWidgetReceiver. Failures in the state write, the update and both
 * fallbacks are logged rather than rethrown.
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

object FixedSquareWeatherWidgetUpdater {
    private const val TAG = "FixedSquareWeatherUpdater"

    suspend fun updateWidget(context: Context, widgetId: Int) {
        val glanceIdMgr = GlanceAppWidgetManager(context)
        var glanceId: GlanceId? = null

        // The GlanceId may not be registered yet right after the widget is added; retry briefly.
        for (attempt in 1..10) {
            // A lookup that throws counts as not found. With up to 10 attempts and 100 ms pauses
            // between them, the loop waits about 900 ms at most before the scan below.
            glanceId = try {
                glanceIdMgr.getGlanceIdBy(widgetId)
            } catch (_: Exception) {
                null
            }
            if (glanceId != null) break
            if (attempt < 10) delay(100)
        }

        if (glanceId == null) {
            glanceId = try {
                // This second lookup scans every Glance id of this widget class and maps each one
                // back to its app widget id; an id whose mapping throws is skipped.
                val allGlanceIds = glanceIdMgr.getGlanceIds(FixedSquareWeatherWidget::class.java)
                allGlanceIds.firstOrNull { gid ->
                    try { glanceIdMgr.getAppWidgetId(gid) == widgetId } catch (_: Exception) { false }
                }
            } catch (_: Exception) { null }
        }

        val id = glanceId
        if (id != null) {
            val config = AdaptiveWeatherRepository.loadConfig(context, widgetId, WeatherGlanceStorageKind.FIXED_SQUARE)
            // A missing config falls back to the "colored" style.
            val backgroundStyle = config?.backgroundStyle ?: "colored"
            try {
                updateAppWidgetState(context, id) { prefs ->
                    prefs[FixedSquareWeatherWidget.BACKGROUND_STYLE_KEY] = backgroundStyle
                    // The timestamp is stored as a string of epoch milliseconds, so each call
                    // writes a different value.
                    prefs[FixedSquareWeatherWidget.DATA_UPDATE_TIMESTAMP_KEY] = System.currentTimeMillis().toString()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Glance state update failed: ${e.message}")
            }
            try {
                FixedSquareWeatherWidget().update(context, id)
                // Returning here skips both fallbacks once the direct update succeeds.
                return
            } catch (e: Exception) {
                Log.w(TAG, "Direct update failed: ${e.message}")
            }
        }

        // Fallbacks: refresh every instance, then ask the receiver to update this one.
        try {
            // This is reached when no GlanceId was found or the direct update threw; a failed
            // state write alone does not lead here.
            FixedSquareWeatherWidget().updateAll(context)
        } catch (e: Exception) {
            Log.w(TAG, "updateAll failed: ${e.message}")
        }

        try {
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                component = ComponentName(context, FixedSquareWeatherWidgetReceiver::class.java)
                // The broadcast is addressed explicitly to the receiver and carries only this id,
                // so it arrives as that receiver's update event.
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            }
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Broadcast fallback failed: ${e.message}")
        }
    }
}
