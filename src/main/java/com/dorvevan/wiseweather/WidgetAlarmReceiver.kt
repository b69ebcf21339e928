/*
 * Handles the repeating widget alarm. If no widgets remain, it stops the alarm chain. Otherwise it
 * books the next alarm and queues one WidgetUpdateWorker run through WorkManager.
 */
package com.dorvevan.wiseweather

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class WidgetAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent?,
    ) {
        val appContext = context.applicationContext
        Log.d(TAG, "📥 Widget alarm fired: ${intent?.action}")

        // With no widgets placed, the alarm is cancelled and returned from here, so it does not
        // keep waking the device.
        if (!WidgetAutoUpdateScheduler.widgetsExist(appContext)) {
            WidgetAlarmScheduler.cancel(appContext)
            return
        }

        // The next alarm is booked before the enqueue attempt, so an enqueue failure below does
        // not break the repeating chain.
        WidgetAlarmScheduler.schedule(appContext)

        try {
            val workRequest = OneTimeWorkRequest.Builder(WidgetUpdateWorker::class.java).build()
            WorkManager.getInstance(appContext).enqueue(workRequest)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to enqueue widget update from alarm: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "WidgetAlarmReceiver"
    }
}
