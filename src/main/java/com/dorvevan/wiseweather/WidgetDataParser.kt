package com.dorvevan.wiseweather

import android.util.Log
import com.google.gson.Gson

/**
 * Utility class for safely parsing weather data from various formats
 */
object WidgetDataParser {

    private val gson = Gson()

    /**
     * Safely parse weather data JSON string
     */
    fun parseWeatherData(json: String): WidgetWeatherData? {
        // Malformed JSON or a type mismatch is logged and becomes null. Gson also returns null for
        // empty input.
        return try {
            gson.fromJson(json, WidgetWeatherData::class.java)
        } catch (e: Exception) {
            Log.e("WidgetDataParser", "Failed to parse weather data: ${e.message}")
            null
        }
    }

    /**
     * Safely parse configuration JSON string
     */
    fun parseConfiguration(json: String): WidgetConfiguration? {
        return try {
            // Same rule as above: a failure is logged and becomes null, never thrown.
            gson.fromJson(json, WidgetConfiguration::class.java)
        } catch (e: Exception) {
            Log.e("WidgetDataParser", "Failed to parse configuration: ${e.message}")
            null
        }
    }
}
