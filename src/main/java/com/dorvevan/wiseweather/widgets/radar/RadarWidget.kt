/*
 * Shows a Glance radar widget built from a per-widget snapshot and bitmap that
 * RadarWidgetRepository stores. Before composing, it resolves the platform widget id and loads
 * both. If either is missing, it refreshes inline. If that still leaves a gap, it enqueues a
 * worker to retry 30 seconds later. Each composition reloads the snapshot and bitmap from the
 * repository rather than reusing the values loaded earlier.
 */
package com.dorvevan.wiseweather.widgets.radar

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.state.PreferencesGlanceStateDefinition

class RadarWidget : GlanceAppWidget() {

    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * Exact mode composes the content for the widget's exact current size rather than for a set of
     * predeclared sizes.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // A null id skips loading, refresh and retry scheduling, so the widget composes with a
        // null snapshot and bitmap.
        val appWidgetId = try {
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        } catch (e: Exception) {
            Log.w(TAG, "Could not resolve appWidgetId: ${e.message}")
            null
        }

        // 1) Cached snapshot + bitmap.
        var snapshot = appWidgetId?.let { RadarWidgetRepository.loadSnapshot(context, it) }
        var bitmap = RadarWidgetRepository.loadBitmap(snapshot)

        // 2) If anything is missing, run the refresh inline; if the result is still
        //    incomplete, schedule a delayed worker.
        if (appWidgetId != null && (snapshot == null || bitmap == null)) {
            try {
                snapshot = RadarWidgetRepository.refreshSnapshot(context, appWidgetId, true)
            } catch (e: Exception) {
                Log.w(TAG, "Inline radar render failed: ${e.message}", e)
                snapshot = null
            }
            // Reloaded because the refresh may have produced a different snapshot.
            bitmap = RadarWidgetRepository.loadBitmap(snapshot)

            if (snapshot == null || bitmap == null) {
                RadarWidgetRefreshWorker.enqueue(
                    context = context,
                    widgetId = appWidgetId,
                    delayMs = 30_000L,
                )
            }
        }

        provideContent {
            val updateTimestamp = currentState(DATA_UPDATE_TIMESTAMP_KEY)

            // Reload snapshot and bitmap on each composition.
            val liveSnapshot = appWidgetId?.let { RadarWidgetRepository.loadSnapshot(context, it) }
            val liveBitmap = RadarWidgetRepository.loadBitmap(liveSnapshot)

            Log.d(
                TAG,
                "provideContent widget=$appWidgetId location=${liveSnapshot?.locationName} " +
                    "timestamp=$updateTimestamp hasBitmap=${liveBitmap != null}",
            )

            RadarWidgetContent(
                snapshot = liveSnapshot,
                bitmap = liveBitmap,
                action = createOpenRadarAction(liveSnapshot),
            )
        }
    }

    companion object {
        private const val TAG = "RadarWidget"
        /**
         * Read from preferences state during composition, and its value appears only in the debug
         * log.
         */
        val DATA_UPDATE_TIMESTAMP_KEY = stringPreferencesKey("radar_data_update_timestamp")
    }
}
