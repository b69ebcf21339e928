/*
 * Refreshes one widget's stored hourly weather snapshot in the background and then redraws that
 * widget. The companion's enqueue builds a one-time request that carries the widget id and an
 * optional delay. doWork reads that id back, forces a fetch through AdaptiveWeatherRepository
 * under the FIXED_MEDIUM_HOURLY storage kind, and only then asks the updater to redraw.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class FixedMediumHourlyWeatherRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val widgetId = inputData.getInt(KEY_WIDGET_ID, -1)
        // A missing key yields -1, so work enqueued without an id fails at once and is not
        // retried.
        if (widgetId < 0) return Result.failure()

        return try {
            AdaptiveWeatherRepository.refreshSnapshot(
                applicationContext,
                widgetId,
                force = true,
                kind = WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY
            )
            // Runs after the refresh so the redraw reads the newly stored snapshot.
            FixedMediumHourlyWeatherWidgetUpdater.updateWidget(applicationContext, widgetId)
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Refresh failed for $widgetId: ${e.message}", e)
            // An exception from either the fetch or the redraw asks WorkManager to run the job
            // again later instead of giving up.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "FixedMediumHourlyRefreshWrk"
        private const val KEY_WIDGET_ID = "widgetId"

        fun enqueue(context: Context, widgetId: Int, delayMs: Long = 0L) {
            val request = OneTimeWorkRequestBuilder<FixedMediumHourlyWeatherRefreshWorker>()
                .setInputData(
                    Data.Builder()
                        .putInt(KEY_WIDGET_ID, widgetId)
                        .build()
                )
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build()

            // The name includes the delay, so REPLACE only swaps out pending work with the same id
            // and delay; enqueue(ctx, 7) and enqueue(ctx, 7, 60000) both stay queued.
            val uniqueName = "fixed_medium_hourly_refresh_${widgetId}_$delayMs"
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
