/*
 * Refreshes one fixed-strip widget's stored weather snapshot in the background and then redraws
 * that widget. Callers schedule it through enqueue with a widget id and an optional delay. doWork
 * reads the id back from the input data, refreshes the repository snapshot, updates the widget,
 * and asks for a retry on any exception.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

class FixedStripWeatherRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val widgetId = inputData.getInt(KEY_WIDGET_ID, -1)
        // A missing id reads as -1, so work queued without an id fails for good instead of
        // retrying.
        if (widgetId < 0) return Result.failure()

        return try {
            AdaptiveWeatherRepository.refreshSnapshot(
                applicationContext,
                widgetId,
                true,
                WeatherGlanceStorageKind.FIXED_STRIP
            )
            FixedStripWeatherWidgetUpdater.updateWidget(applicationContext, widgetId)
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Refresh failed for $widgetId: ${e.message}", e)
            // Retry makes WorkManager run the work again later under its backoff policy.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "FixedStripRefreshWorker"
        private const val KEY_WIDGET_ID = "widgetId"

        fun enqueue(context: Context, widgetId: Int, delayMs: Long = 0L) {
            val request = OneTimeWorkRequestBuilder<FixedStripWeatherRefreshWorker>()
                .setInputData(workDataOf(KEY_WIDGET_ID to widgetId))
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                "fixed_strip_refresh_${widgetId}_$delayMs",
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}
