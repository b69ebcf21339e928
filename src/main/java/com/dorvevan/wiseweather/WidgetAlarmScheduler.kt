package com.dorvevan.wiseweather

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Schedules an AlarmManager alarm that fires alongside WorkManager
 * as a secondary trigger for widget refresh after 15 min.
 *
 *
 * • Uses setAndAllowWhileIdle() to fire during Doze
 * • Cancelled when no widgets remain
 */
internal object WidgetAlarmScheduler {
    private const val TAG = "WidgetAlarmScheduler"

    /** Interval between alarms — matches WorkManager's 15-min period. */
    private const val INTERVAL_MS = 15L * 60L * 1000L

    /**
     * Request code, receiver class and action together identify this PendingIntent. schedule and
     * cancel must build the same one, or cancel will not match the pending alarm.
     */
    private const val REQUEST_CODE = 73124
    const val ACTION_ALARM_REFRESH: String =
        "com.dorvevan.wiseweather.WIDGET_ALARM_REFRESH"

    /**
     * Schedule (or re-schedule) the alarm 15 min from now.
     * Uses the same PendingIntent each time, so a pending alarm is replaced.
     */
    fun schedule(context: Context) {
        val appCtx = context.applicationContext
        val alarmManager = appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        // Wall-clock time, because the alarm uses RTC_WAKEUP. For example, now + 900000 ms is 15
        // minutes ahead.
        val triggerAt = System.currentTimeMillis() + INTERVAL_MS

        try {
            val pending = buildPendingIntent(appCtx)
            // setAndAllowWhileIdle fires even during Doze
            alarmManager.setAndAllowWhileIdle(
              AlarmManager.RTC_WAKEUP,
              triggerAt,
              pending
            )
            Log.d(TAG, "⏰ Scheduled widget alarm in 15 min")
        } catch (e: Exception) {
            // Failures are logged, not rethrown, so callers carry on.
            Log.w(TAG, "Failed to schedule widget alarm: ${e.message}")
        }
    }

    /**
     * Cancel the alarm. Called when no widgets remain on the home screen.
     */
    fun cancel(context: Context) {
        val appCtx = context.applicationContext
        val alarmManager = appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        try {
            alarmManager.cancel(buildPendingIntent(appCtx))
            Log.d(TAG, "🛑 Cancelled widget alarm")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to cancel widget alarm: ${e.message}")
        }
    }

    private fun buildPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, WidgetAlarmReceiver::class.java).apply {
            action = ACTION_ALARM_REFRESH
        }
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so repeated schedules replace one
        // alarm instead of adding more. FLAG_IMMUTABLE is required on Android 12+ targets.
        return PendingIntent.getBroadcast(
          context,
          REQUEST_CODE,
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
