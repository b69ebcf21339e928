/*
 * Ends the configuration screen successfully, returning the widget id in the result intent that
 * the widget host expects.
 */
package com.dorvevan.wiseweather

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.util.Log

internal class FinishWithBackgroundStyleSaved(
    private val activity: WidgetConfigurationActivity
) {
    operator fun invoke() {
        val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.appWidgetId)
        // The result must be set before finish() so the caller receives it.
        activity.setResult(Activity.RESULT_OK, resultValue)
        Log.d("WidgetConfig", "✅ V2 background style saved, finishing")
        activity.finish()
    }
}
