/*
 * Returns RESULT_OK to the caller with the configured widget id as an extra, then closes the
 * activity.
 */
package com.dorvevan.wiseweather

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.util.Log

internal fun WidgetConfigurationActivity.finishSpaceWeatherSave() {
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(Activity.RESULT_OK, resultValue)
        Log.d("WidgetConfig", "✅ Space weather background saved, finishing")
        finish()
    }
