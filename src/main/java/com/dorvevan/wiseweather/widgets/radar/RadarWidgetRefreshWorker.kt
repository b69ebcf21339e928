/*
 * Runs a background refresh for one radar widget id taken from the work's input data: the
 * repository rebuilds the snapshot and the updater redraws the widget. A null snapshot or a thrown
 * exception reschedules a forced retry after one minute, chained to this run's unique work, while
 * this run still reports success. enqueue names the work after the widget id, so the chosen
 * ExistingWorkPolicy decides how requests for the same widget combine.
 */
package com.dorvevan.wiseweather.widgets.radar

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RadarWidgetRefreshWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Repository and updater calls run on the IO dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val widgetId = inputData.getInt(KEY_WIDGET_ID, -1)
        // A missing id defaults to -1 and ends as failure, with no retry queued.
        if (widgetId < 0) return@withContext Result.failure()
        val force = inputData.getBoolean(KEY_FORCE, false)

        try {
            val snapshot = RadarWidgetRepository.refreshSnapshot(
                applicationContext,
                widgetId,
                force
            )
            if (snapshot != null) {
                RadarWidgetUpdater.updateWidget(applicationContext, widgetId)
            } else {
                // No usable snapshot was built; schedule a forced retry without replacing pending work.
                Log.w(TAG, "Radar refresh produced no snapshot for $widgetId - retrying in ${FAILURE_RETRY_DELAY_MS / 1000}s")
                // Chained after this running work; KEEP would drop it while this work runs.
                enqueue(applicationContext, widgetId, force = true, delayMs = FAILURE_RETRY_DELAY_MS, policy = ExistingWorkPolicy.APPEND_OR_REPLACE)
            }
            // Reported as success on the null path too, because any retry is its own appended
            // request.
            Result.success()
        } catch (error: Exception) {
            Log.w(TAG, "Radar widget refresh failed for $widgetId: ${error.message}", error)
            // Retry soon on failure instead of reporting the work as failed.
            enqueue(applicationContext, widgetId, force = true, delayMs = FAILURE_RETRY_DELAY_MS, policy = ExistingWorkPolicy.APPEND_OR_REPLACE)
            // Returning success rather than retry bypasses WorkManager's backoff; the appended
            // request above is the only retry.
            Result.success()
        }
    }

    companion object {
        private const val TAG = "RadarWidgetRefreshWorker"
        private const val KEY_WIDGET_ID = "widget_id"
        private const val KEY_FORCE = "force"
        /**
         * 60_000 ms is one minute; the log messages show it as 60s.
         */
        private const val FAILURE_RETRY_DELAY_MS = 60_000L

        fun enqueue(
            context: Context,
            widgetId: Int,
            force: Boolean = false,
            replaceExisting: Boolean = true,
            delayMs: Long = 0L,
            policy: ExistingWorkPolicy = if (replaceExisting) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
        ) {
            val inputData = Data.Builder()
                .putInt(KEY_WIDGET_ID, widgetId)
                .putBoolean(KEY_FORCE, force)
                .build()

            val request = OneTimeWorkRequest.Builder(RadarWidgetRefreshWorker::class.java)
                .setInputData(inputData)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build()

            // One unique name per widget, for example id 7 gives "radar_widget_refresh_7", so
            // requests for different widgets never interfere.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                "radar_widget_refresh_$widgetId",
                policy,
                request
            )
        }
    }
}
