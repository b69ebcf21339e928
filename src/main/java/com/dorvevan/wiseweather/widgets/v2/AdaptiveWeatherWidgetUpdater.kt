package com.dorvevan.wiseweather.widgets.v2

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
 * Helper responsible for pushing configuration updates to the adaptive widget state.
 */
object AdaptiveWeatherWidgetUpdater {

    private const val TAG = "AdaptiveWeatherUpdater"

    /**
     * Falls back in order: targeted update, then updateAll, then an update broadcast. Returns
     * early only when the targeted update succeeds.
     */
    suspend fun updateWidget(context: Context, widgetId: Int) {
        val glanceManager = GlanceAppWidgetManager(context)
        
        // Add a small delay to allow Glance's internal mapping to catch up
        var glanceId: GlanceId? = null
        // Up to 10 lookups with 9 waits of 100 ms, about 900 ms at most. A throwing lookup counts
        // as not found.
        for (attempt in 0 until 10) {
            glanceId = try {
                glanceManager.getGlanceIdBy(widgetId)
            } catch (e: Exception) {
                null
            }
            if (glanceId != null) break
            if (attempt < 9) delay(100) // Wait 100ms before retrying
        }
        
        // If we still can't find the specific ID, try to get all Glance IDs and find the one that matches
        if (glanceId == null) {
            try {
                val allGlanceIds = glanceManager.getGlanceIds(AdaptiveWeatherWidget::class.java)
                glanceId = allGlanceIds.find { id ->
                    try {
                        glanceManager.getAppWidgetId(id) == widgetId
                    } catch (e: Exception) {
                        false
                    }
                }
            } catch (e: Exception) {
                // Ignore
            }
        }

        // If we found the specific widget, try to update just that one.
        if (glanceId != null) {
            val config = AdaptiveWeatherRepository.loadConfig(context, widgetId)
            // A widget with no saved config falls back to "colored".
            val backgroundStyle = config?.backgroundStyle ?: "colored"


            // Always persist the updated background style for this specific widget instance
            try {
                // The timestamp differs on every call, so the stored state always changes even
                // when the style is the same.
                updateAppWidgetState(context, glanceId!!) { prefs ->
                    prefs[AdaptiveWeatherWidget.BACKGROUND_STYLE_KEY] = backgroundStyle
                    // Also set a timestamp to force state change for Glance reactivity
                    prefs[AdaptiveWeatherWidget.DATA_UPDATE_TIMESTAMP_KEY] = System.currentTimeMillis().toString()
                }
                Log.d(TAG, "✅ Updated Glance state for adaptive widget $widgetId")
            } catch (stateError: Exception) {
                Log.w(TAG, "⚠️ Failed to update Glance state for adaptive widget $widgetId: ${stateError.message}")
            }

            // Trigger a targeted update on the specific widget to ensure polling updates
            // reflect immediately without requiring a system-wide updateAll that may
            // ignore our per-instance state.
            try {
                // Runs even if the state write above failed.
                AdaptiveWeatherWidget().update(context, glanceId!!)
                Log.d(TAG, "✅ Direct Glance update completed for adaptive widget $widgetId")
                // Skips updateAll and the broadcast.
                return
            } catch (updateError: Exception) {
                Log.w(TAG, "⚠️ Direct Glance update failed for adaptive widget $widgetId: ${updateError.message}")
            }
        }

        // Trigger a UI refresh to ensure the backdrop updates without requiring the user
        // to re-add the widget. This covers cases where the direct update path above
        // did not succeed (e.g., Glance ID resolution hiccups).
        try {
            AdaptiveWeatherWidget().updateAll(context)
            Log.d(TAG, "✅ updateAll completed for adaptive widgets (triggered by widget $widgetId)")
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ updateAll failed for adaptive widget $widgetId: ${e.message}")
        }
        
        // Also try a broadcast as a fallback
        try {
            // The explicit component delivers this only to AdaptiveWeatherWidgetReceiver, whose
            // onUpdate calls ensureScheduled and updateAll again.
            val intent = Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            intent.component = ComponentName(context, AdaptiveWeatherWidgetReceiver::class.java)
            intent.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            context.sendBroadcast(intent)
            Log.d(TAG, "✅ Sent broadcast fallback for adaptive widget $widgetId")
        } catch (broadcastError: Exception) {
            Log.w(TAG, "⚠️ Broadcast fallback failed for adaptive widget $widgetId: ${broadcastError.message}")
        }
    }
}
