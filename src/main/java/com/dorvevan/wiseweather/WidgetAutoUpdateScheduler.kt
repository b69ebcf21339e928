/*
 * Keeps background widget refreshing alive only while at least one home-screen widget of this app
 * exists. ensureScheduled checks every listed widget provider and either enqueues a unique
 * 15-minute WorkManager job plus a backup alarm, or cancels both; cancelIfNoWidgets performs only
 * the cancelling half. triggerImmediateRefresh enqueues one extra run of the same worker whether
 * or not widgets exist. The periodic job is keyed on one unique work name, so repeated scheduling
 * updates it rather than adding copies.
 */
package com.dorvevan.wiseweather

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.Log

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.dorvevan.wiseweather.widgets.radar.RadarWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidgetReceiver

import java.util.concurrent.TimeUnit

object WidgetAutoUpdateScheduler {
    private const val TAG = "WidgetAutoUpdateScheduler"
    private const val UNIQUE_WORK_NAME = "widget_auto_update"

    /**
     * Schedules periodic work only if at least one widget exists; otherwise cancels it.
     */
    fun ensureScheduled(context: Context, reason: String? = null) {
        // Any failure here is logged and swallowed, so callers never receive an exception.
        try {
            val appCtx = context.applicationContext
            // With no widgets, the periodic job and alarm are cancelled so a schedule left from
            // earlier widgets stops waking the app.
            if (!hasAnyWidgets(appCtx)) {
                Log.d(TAG, "⏭️ Not scheduling (no widgets). reason=$reason")
                cancel(appCtx)
                return
            }

            Log.d(TAG, "⏰ Ensuring periodic widget updates scheduled. reason=$reason")

            // WorkManager requires a period of at least 15 minutes; with a 5-minute flex, each run
            // falls between minute 10 and minute 15 of its period.
            val request = PeriodicWorkRequest.Builder(
                WidgetUpdateWorker::class.java,
                15,
                TimeUnit.MINUTES,
                5, // flex interval — work may run in the last 5 min of each 15-min period
                TimeUnit.MINUTES
            ).build()

            // UPDATE makes a second call update the existing job with the same name instead of
            // adding another one.
            WorkManager.getInstance(appCtx)
                .enqueueUniquePeriodicWork(
                    UNIQUE_WORK_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    request
                )

            // Also schedule an AlarmManager backup alongside WorkManager
            WidgetAlarmScheduler.schedule(appCtx)

            Log.d(TAG, "✅ Periodic widget updates scheduled (15 min interval + alarm)")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to schedule widget updates: ${e.message}", e)
        }
    }

    /**
     * One-shot widget refresh.
     */
    fun triggerImmediateRefresh(context: Context, reason: String? = null) {
        try {
            val appCtx = context.applicationContext
            Log.d(TAG, "🔄 Triggering immediate widget refresh. reason=$reason")
            // This request is not unique, so each call enqueues its own run in addition to the
            // periodic job.
            val once = OneTimeWorkRequest.Builder(WidgetUpdateWorker::class.java).build()
            WorkManager.getInstance(appCtx).enqueue(once)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to trigger immediate refresh: ${e.message}", e)
        }
    }

    /**
     * If last widget was removed, cancel timers to avoid pointless wakeups.
     */
    fun cancelIfNoWidgets(context: Context, reason: String? = null) {
        val appCtx = context.applicationContext
        if (!hasAnyWidgets(appCtx)) {
            Log.d(TAG, "🛑 Cancelling widget updates (no widgets). reason=$reason")
            cancel(appCtx)
        }
    }

    /**
     * Work cancellation errors are caught on their own so the alarm is still cancelled afterwards.
     */
    private fun cancel(context: Context) {
        try {
            WorkManager.getInstance(context.applicationContext)
                .cancelUniqueWork(UNIQUE_WORK_NAME)
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Failed to cancel work: ${e.message}")
        }
        // Also cancel the AlarmManager backup
        WidgetAlarmScheduler.cancel(context)
    }

    /**
     * Returns true if any of the widget providers has active widgets.
     */
    fun widgetsExist(context: Context): Boolean = hasAnyWidgets(context)

    private fun hasAnyWidgets(context: Context): Boolean {
        return try {
            val mgr = AppWidgetManager.getInstance(context)
            // Each receiver class is queried in turn; a widget receiver left out of this list is
            // never counted.
            val providers = listOf(
                FixedSquareWeatherWidgetReceiver::class.java,
                FixedStripWeatherWidgetReceiver::class.java,
                FixedMediumHourlyWeatherWidgetReceiver::class.java,
                AdaptiveWeatherWidgetReceiver::class.java,
                RadarWidgetReceiver::class.java,
                SpaceWeatherWidgetReceiver::class.java,
                SpaceWeatherWidgetMediumReceiver::class.java,
                WeatherWidgetReceiver::class.java,
                WeatherWidgetMediumReceiver::class.java,
                WeatherWidgetStripReceiver::class.java
            )
            for (cls in providers) {
                val ids = mgr.getAppWidgetIds(ComponentName(context, cls))
                // A null id array counts as no widgets; the loop returns on the first provider
                // with any ids.
                if (ids?.isNotEmpty() == true) return true
            }
            false
        } catch (e: Exception) {
            // Returning true means ensureScheduled keeps scheduling and cancelIfNoWidgets leaves
            // work in place whenever the lookup throws.
            Log.w(TAG, "⚠️ hasAnyWidgets failed: ${e.message}")
            // Fail-safe: assume widgets exist if the check fails
            true
        }
    }
}
