/*
 * Completes configuration of a Glance widget by returning success with the widget id and closing
 * the activity. The storage kind is used only in the log message.
 */
package com.dorvevan.wiseweather

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.util.Log
import com.dorvevan.wiseweather.widgets.v2.WeatherGlanceStorageKind

internal class FinishWithGlanceWidgetSaved(
    private val activity: WidgetConfigurationActivity,
    private val storageKind: WeatherGlanceStorageKind
) {
    operator fun invoke() {
        // The host needs the same widget id back in the result intent.
        val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.appWidgetId)
        activity.setResult(Activity.RESULT_OK, resultValue)
        Log.d("WidgetConfig", "✅ Glance widget ($storageKind) configuration complete for ${activity.appWidgetId}")
        activity.finish()
    }
}
