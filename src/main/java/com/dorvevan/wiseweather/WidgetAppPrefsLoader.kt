/*
 * Reads the provider preference JSON, first from the widget data store and then from shared
 * preferences, and falls back to defaults whenever nothing usable is found.
 */
package com.dorvevan.wiseweather

import android.content.Context
import android.util.Log

import org.json.JSONObject

/**
 * Loads [WidgetAppPreferences] from the widget data store or SharedPreferences JSON.
 */
internal object WidgetAppPrefsLoader {
  private const val TAG = "WidgetAppPrefs"

  fun load(context: Context): WidgetAppPreferences {
    // Shared preferences are read only when the data store returns null; a blank but non-null
    // value skips that read and yields defaults.
    val json = WidgetDataModule.getWidgetData(context, "widgetAppPreferences")
      ?: WidgetDataModule.getSharedPreferences(context).getString("widgetAppPreferences", null)
    if (json.isNullOrBlank()) return WidgetAppPreferences()

    return try {
      val obj = JSONObject(json)
      // A missing key gives "nws"; unparseable JSON reaches the catch and also gives defaults.
      WidgetAppPreferences(weatherProvider = obj.optString("weatherProvider", "nws"))
    } catch (e: Exception) {
      Log.w(TAG, "Failed to parse widgetAppPreferences JSON: ${e.message}")
      WidgetAppPreferences()
    }
  }
}
