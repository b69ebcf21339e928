/*
 * Loads the widget's unit preferences from a JSON string stored under widgetUnitPreferences. It
 * reads the widget data provider first and the widget prefs only when the provider returns null.
 * Absent, blank or malformed JSON yields the default units, and a warning is logged on parse
 * failure.
 */
package com.dorvevan.wiseweather

import android.content.Context
import android.util.Log
import org.json.JSONObject

internal object WidgetUnitPrefsLoader {

    private const val TAG = "WidgetUnitPrefs"

    fun load(context: Context): WidgetUnitPreferences {
        val fromProvider = WidgetDataModule.getWidgetData(context, "widgetUnitPreferences")
        // A blank provider string is not null, so prefs are not consulted and the defaults are
        // returned.
        val json = fromProvider
            ?: WidgetDataModule.getSharedPreferences(context)
                .getString("widgetUnitPreferences", null)

        if (json.isNullOrBlank()) {
            return WidgetUnitPreferences()
        }

        return try {
            val obj = JSONObject(json)
            // Each missing key gets the same default as the data class, so partial JSON still
            // keeps the values it does contain.
            WidgetUnitPreferences(
                temperatureUnit = obj.optString("temperatureUnit", "F"),
                windSpeedUnit = obj.optString("windSpeedUnit", "mph"),
                pressureUnit = obj.optString("pressureUnit", "mb"),
                visibilityUnit = obj.optString("visibilityUnit", "miles"),
                precipitationUnit = obj.optString("precipitationUnit", "in"),
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse widgetUnitPreferences JSON: ${e.message}")
            WidgetUnitPreferences()
        }
    }
}
