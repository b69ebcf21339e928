/*
 * Stores a picked location as a radar widget's settings, forces a snapshot refresh, redraws the
 * widget when that works and queues a delayed worker refresh. The outcome then goes, on the main
 * dispatcher, to either a success or a failure handler.
 */
package com.dorvevan.wiseweather

import android.util.Log
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetRefreshWorker
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetRepository
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WidgetConfigurationActivity.saveRadarLocation(
    location: WidgetConfigurationActivity.LocationOption,
    spanMeters: Double
) {
    try {
        // Current-location entries use their name; other entries use a non-blank subtitle and fall
        // back to the name.
        val rawDisplayName = if (location.isCurrent) location.name else {
            location.subtitle.takeIf { it.isNotBlank() } ?: location.name
        }
        val displayName = widgetLocationDisplayNameForSave(rawDisplayName)
        val config = RadarWidgetRepository.Config(
            locationName = displayName,
            latitude = location.latitude,
            longitude = location.longitude,
            isCurrent = location.isCurrent,
            spanMeters = spanMeters
        )

        // Because the snapshot is deleted first, a null refresh result leaves no snapshot from the
        // earlier location.
        RadarWidgetRepository.deleteSnapshot(applicationContext, appWidgetId)
        RadarWidgetRepository.saveConfig(applicationContext, appWidgetId, config)
        val snapshot = RadarWidgetRepository.refreshSnapshot(applicationContext, appWidgetId, force = true)
        // A null snapshot skips the immediate redraw.
        if (snapshot != null) {
            RadarWidgetUpdater.updateWidget(applicationContext, appWidgetId)
        }
        // Queued whether or not the refresh succeeded, forcing a full refresh after 1.5 s.
        RadarWidgetRefreshWorker.enqueue(
            context = applicationContext,
            widgetId = appWidgetId,
            force = true,
            delayMs = 1500L
        )

        withContext(Dispatchers.Main) {
            saveRadarLocationSuccess(
                displayName = displayName,
                config = config
            )
        }
    } catch (e: Exception) {
        // An exception from any step above, including one from the success handler, is logged and
        // then passed to the failure handler.
        Log.e("WidgetConfig", "❌ Error saving radar widget config: ${e.message}", e)
        withContext(Dispatchers.Main) {
            saveRadarLocationFailure(e)
        }
    }
}
