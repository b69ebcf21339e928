/*
 * Connects the radar widget's lifecycle and system broadcasts to background refresh work and
 * redraws. Enabling, updating and the handled broadcasts make sure the shared auto-update schedule
 * exists, and disabling cancels it when no widgets remain. Each widget id gets its own refresh
 * request through RadarWidgetRefreshWorker, and every instance is then redrawn. A resize is
 * compared with a size signature stored per id in SharedPreferences to decide whether the refresh
 * is forced. Deleting a widget removes its stored snapshot.
 */
package com.dorvevan.wiseweather.widgets.radar

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.updateAll
import com.dorvevan.wiseweather.WidgetAutoUpdateScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RadarWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * The super implementations and both updateAll calls act on this instance.
     */
    override val glanceAppWidget: GlanceAppWidget = RadarWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetAutoUpdateScheduler.ensureScheduled(context, "RadarWidgetReceiver.onEnabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetAutoUpdateScheduler.cancelIfNoWidgets(context, "RadarWidgetReceiver.onDisabled")
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        WidgetAutoUpdateScheduler.ensureScheduled(context, "RadarWidgetReceiver.onUpdate")
        // replaceExisting = false selects KEEP, so a routine update never cancels a refresh that
        // is already pending or running for the same id.
        appWidgetIds.forEach { appWidgetId ->
            RadarWidgetRefreshWorker.enqueue(context, appWidgetId, force = false, replaceExisting = false)
        }
        // Redraws every instance right away with the data stored now, without waiting for the work
        // enqueued above.
        CoroutineScope(Dispatchers.Main).launch {
            glanceAppWidget.updateAll(context)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // This call also stores the new signature, so calling it twice for one options change
        // would make the second call return false.
        val signatureChanged = updateSizeSignature(context, appWidgetId, newOptions)
        // replaceExisting takes its default of true here, so the REPLACE policy cancels any
        // pending refresh for this id.
        RadarWidgetRefreshWorker.enqueue(context, appWidgetId, force = signatureChanged)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Only the snapshot is removed; the size signature stored for the id stays in preferences.
        appWidgetIds.forEach { appWidgetId ->
            RadarWidgetRepository.deleteSnapshot(context, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        when (intent.action) {
            ACTION_REFRESH,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_LOCALE_CHANGED -> {
                // The action cannot be null in this branch because it matched one of the constants
                // above.
                WidgetAutoUpdateScheduler.ensureScheduled(context, intent.action)
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val ids = appWidgetManager.getAppWidgetIds(
                    ComponentName(context, RadarWidgetReceiver::class.java)
                )
                Log.d(TAG, "Radar broadcast update for ${ids.joinToString()}")
                // Only an explicit refresh forces a rebuild and replaces pending work; time,
                // timezone and locale changes keep any refresh already queued.
                val force = intent.action == ACTION_REFRESH
                ids.forEach { id ->
                    RadarWidgetRefreshWorker.enqueue(
                        context = context,
                        widgetId = id,
                        force = force,
                        replaceExisting = force
                    )
                }
                CoroutineScope(Dispatchers.Main).launch {
                    glanceAppWidget.updateAll(context)
                }
            }
        }
    }

    private fun updateSizeSignature(
        context: Context,
        appWidgetId: Int,
        options: Bundle
    ): Boolean {
        // A missing key becomes -1. For example, min 100x200 and max 250x300 give
        // "100x200x250x300".
        val signature = listOf(
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1),
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1)
        ).joinToString("x")

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = "$SIZE_SIGNATURE_PREFIX$appWidgetId"
        val previous = prefs.getString(key, null)
        // The new value is saved before returning, so the next options change is compared against
        // this size.
        prefs.edit().putString(key, signature).apply()
        // True the first time an id is seen and whenever any of the four dimensions differs from
        // the stored value.
        return previous == null || previous != signature
    }

    companion object {
        private const val TAG = "RadarWidgetReceiver"
        private const val PREFS_NAME = "radar_widget_receiver"
        private const val SIZE_SIGNATURE_PREFIX = "size_signature_"

        /**
         * Broadcasting this action makes onReceive force and replace a refresh for every placed
         * radar widget.
         */
        const val ACTION_REFRESH = "com.dorvevan.wiseweather.UPDATE_RADAR_WIDGET"
    }
}
