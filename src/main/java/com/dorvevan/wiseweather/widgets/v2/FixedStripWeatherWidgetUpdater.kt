/*
 * Redraws one fixed-strip widget from a coroutine. It first maps the platform widget id to a
 * GlanceId, retrying and then scanning all Glance ids of this widget. On a match, it writes the
 * background style and a fresh timestamp into that instance's Glance state and updates only that
 * instance. If no id is found or the direct update throws, it falls back to updateAll and then to
 * an ACTION_APPWIDGET_UPDATE broadcast for this id.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import kotlinx.coroutines.delay

object FixedStripWeatherWidgetUpdater {
    private const val TAG = "FixedStripWeatherUpdater"

    suspend fun updateWidget(context: Context, widgetId: Int) {
        val gm = GlanceAppWidgetManager(context)
        var glanceId: GlanceId? = null

        // At most 10 lookups with 9 waits of 100 ms, about 0.9 s in the worst case; an exception
        // counts as a miss.
        for (attempt in 0 until 10) {
            glanceId = try {
                gm.getGlanceIdBy(widgetId)
            } catch (e: Exception) {
                null
            }
            if (glanceId != null) break
            if (attempt < 9) delay(100)
        }

        if (glanceId == null) {
            glanceId = try {
                // This is the second strategy: a reverse lookup on every Glance id of this class,
                // where an id whose lookup fails is skipped.
                gm.getGlanceIds(FixedStripWeatherWidget::class.java).firstOrNull {
                    try {
                        gm.getAppWidgetId(it) == widgetId
                    } catch (e: Exception) {
                        false
                    }
                }
            } catch (e: Exception) {
                null
            }
        }

        val gid = glanceId
        if (gid != null) {
            // Resolve background style from config, defaulting to "colored".
            val bgStyle = AdaptiveWeatherRepository.loadConfig(context, widgetId, WeatherGlanceStorageKind.FIXED_STRIP)?.backgroundStyle ?: "colored"
            try {
                updateAppWidgetState(context, gid) { state ->
                    state[FixedStripWeatherWidget.BACKGROUND_STYLE_KEY] = bgStyle
                    // Stored as a string of epoch milliseconds, so the value differs on every
                    // call.
                    state[FixedStripWeatherWidget.DATA_UPDATE_TIMESTAMP_KEY] = System.currentTimeMillis().toString()
                }
            } catch (e: Exception) { Log.w(TAG, "Glance state update failed: ${e.message}") }
            try {
                FixedStripWeatherWidget().update(context, gid)
                // Returns only on success; if the update throws, control falls through to the
                // fallbacks.
                return
            } catch (e: Exception) {
                Log.w(TAG, "Direct update failed: ${e.message}")
            }
        }

        // Reached when no GlanceId was found or the direct update failed; this redraws every
        // instance, not only widgetId.
        try { FixedStripWeatherWidget().updateAll(context) } catch (e: Exception) {
            Log.w(TAG, "updateAll failed: ${e.message}")
        }
        try {
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                component = ComponentName(context, FixedStripWeatherWidgetReceiver::class.java)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            }
            // The broadcast reaches the receiver's onUpdate, which enqueues a refresh worker for
            // this id and calls updateAll again.
            context.sendBroadcast(intent)
        } catch (e2: Exception) { Log.w(TAG, "Broadcast fallback failed: ${e2.message}") }
    }
}
