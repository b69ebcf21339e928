/*
 * Refreshes one adaptive weather widget in the background through WorkManager. enqueue packs the
 * widget id into a one-time request with an optional delay. doWork reads the id back, asks the
 * repository for a fresh snapshot and then redraws the widget. A null snapshot or any exception
 * returns retry, so WorkManager runs the work again later.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class AdaptiveWeatherRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // -1 marks a missing id; such a request fails for good instead of retrying.
        val widgetId = inputData.getInt("widgetId", -1)
        if (widgetId == -1) return Result.failure()

        return try {
            val snapshot = AdaptiveWeatherRepository.refreshSnapshot(
                applicationContext,
                widgetId,
                true
            )
            // This runs even when the refresh returned null, so the widget is redrawn either way.
            AdaptiveWeatherWidgetUpdater.updateWidget(applicationContext, widgetId)
            if (snapshot != null) Result.success() else Result.retry()
        } catch (e: Exception) {
            Log.e("AdaptiveWeatherWorker", "Failed to refresh adaptive widget $widgetId: ${e.message}", e)
            Result.retry()
        }
    }

    companion object {
        fun enqueue(context: Context, widgetId: Int, delayMs: Long = 0L) {
            val request = OneTimeWorkRequest.Builder(AdaptiveWeatherRefreshWorker::class.java)
                .setInputData(
                    Data.Builder().putInt("widgetId", widgetId).build()
                )
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build()

            // Immediate and delayed retries use separate unique names so they don't replace each other
            val uniqueName = if (delayMs <= 0L) {
                "adaptive_weather_refresh_${widgetId}_immediate"
            } else {
                "adaptive_weather_refresh_${widgetId}_retry_$delayMs"
            }

            // REPLACE cancels pending work with the same name. Two immediate enqueues for widget 5
            // leave only the latest, while a 30000 ms retry gets its own name,
            // "adaptive_weather_refresh_5_retry_30000".
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                uniqueName,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}
