/*
 * Refreshes the stored weather snapshot for one fixed-square widget in the background, then
 * redraws that widget. enqueue puts the widget id into the input data and schedules a one-time
 * request under a unique name. doWork reads the id back, forces a repository refresh and then
 * updates the widget. An error in either step is logged and retried, while a missing id fails
 * outright.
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

class FixedSquareWeatherRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val widgetId = inputData.getInt(KEY_WIDGET_ID, -1)
        // The default of -1 means the key was absent, and a retry cannot supply an id, so any
        // negative id fails for good instead of retrying.
        if (widgetId < 0) return Result.failure()

        return try {
            AdaptiveWeatherRepository.refreshSnapshot(
                context = applicationContext,
                widgetId = widgetId,
                force = true,
                kind = WeatherGlanceStorageKind.FIXED_SQUARE
            )
            FixedSquareWeatherWidgetUpdater.updateWidget(applicationContext, widgetId)
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Refresh failed for $widgetId: ${e.message}", e)
            // Retry hands the job back to WorkManager, which reruns it later under its backoff
            // policy.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "FixedSquareRefreshWorker"
        private const val KEY_WIDGET_ID = "widgetId"

        fun enqueue(context: Context, widgetId: Int, delayMs: Long = 0L) {
            val request = OneTimeWorkRequest.Builder(FixedSquareWeatherRefreshWorker::class.java)
                .setInputData(
                    Data.Builder()
                        .putInt(KEY_WIDGET_ID, widgetId)
                        .build()
                )
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build()

            // The name holds both the id and the delay, so REPLACE only cancels a pending request
            // for the same widget and delay; enqueue(ctx, 7) and enqueue(ctx, 7, 60000) run side
            // by side, while a second enqueue(ctx, 7) replaces the first.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                "fixed_square_refresh_${widgetId}_$delayMs",
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}
