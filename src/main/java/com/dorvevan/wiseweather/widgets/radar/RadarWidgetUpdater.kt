/*
 * Refreshes one radar widget by its id through a chain of fallbacks. It polls Glance for the
 * widget's GlanceId, stamps the current time into its state and redraws that one instance. If no
 * id is found or the redraw throws, it redraws every RadarWidget and then broadcasts an update for
 * the id. Each step logs and swallows its own exceptions.
 */
package com.dorvevan.wiseweather.widgets.radar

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

/**
 * Utility for updating Radar widgets.
 */
object RadarWidgetUpdater {
    private const val TAG = "RadarWidgetUpdater"

    /**
     * Updates a Radar widget, waiting for it to appear in the system if needed.
     */
    suspend fun updateWidget(context: Context, widgetId: Int) {
        val glanceManager = GlanceAppWidgetManager(context)
        
        var glanceId: GlanceId? = null
        // Up to ten lookups, 100 ms apart; the last one skips the delay, so the wait is at most
        // about 900 ms.
        for (i in 1..10) {
            glanceId = try { glanceManager.getGlanceIdBy(widgetId) } catch (e: Exception) { null }
            if (glanceId != null) break
            if (i < 10) delay(100)
        }
        
        if (glanceId != null) {
            try {
                // A failure here is only logged, and the redraw below still runs.
                updateAppWidgetState(context, glanceId) { prefs ->
                    prefs[RadarWidget.DATA_UPDATE_TIMESTAMP_KEY] = System.currentTimeMillis().toString()
                }
            } catch (e: Exception) {
                Log.w(TAG, "State update failed: ${e.message}")
            }
            
            try {
                val widget = RadarWidget()
                widget.update(context, glanceId)
                // Returning here skips both fallbacks once the direct redraw succeeds.
                return
            } catch (e: Exception) {
                Log.w(TAG, "Direct update failed: ${e.message}")
            }
        }
        
        // Reached when no GlanceId was found or the direct redraw threw.
        try {
            RadarWidget().updateAll(context)
        } catch (e: Exception) {
            Log.w(TAG, "updateAll failed: ${e.message}")
        }

        // Final safety net: Send broadcast to system to refresh specific widget ID
        try {
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                component = ComponentName(context, RadarWidgetReceiver::class.java)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            }
            // This broadcast runs even when updateAll above succeeded.
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Broadcast fallback failed: ${e.message}")
        }
    }
}
