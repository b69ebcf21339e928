package com.dorvevan.wiseweather

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Runs PersistentTemperatureController.refresh for both the periodic and the immediate work. The
 * controller counts failures and shows its own fallbacks, so the work itself always succeeds.
 */
class PersistentTemperatureWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        PersistentTemperatureController.refresh(
            applicationContext,
            inputData.getBoolean(PersistentTemperatureController.KEY_FORCE_REFRESH, false)
        )
        return Result.success()
    }
}
