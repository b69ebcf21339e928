/*
 * Reports a successful radar widget setup: it returns RESULT_OK with the widget id, logs the place
 * name and span in metres, and closes the activity.
 */
package com.dorvevan.wiseweather

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.util.Log

import com.dorvevan.wiseweather.widgets.radar.RadarWidgetRepository

internal fun WidgetConfigurationActivity.saveRadarLocationSuccess(displayName: String, config: RadarWidgetRepository.Config) {
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(Activity.RESULT_OK, resultValue)
        Log.d("WidgetConfig", "✅ Radar widget configured for $displayName at ${config.spanMeters}m")
        finish()
    }
