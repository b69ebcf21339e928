/*
 * Turns a JSON string into SpaceWeatherWidgetData with one Gson instance, logging the error and
 * returning null when parsing throws.
 */
package com.dorvevan.wiseweather

import android.util.Log
import com.google.gson.Gson

/**
 * Parses SpaceWeatherWidgetData from JSON
 */
object SpaceWeatherDataParser {
    /**
     * Created once and reused for every parse.
     */
    private val gson = Gson()

    fun parseSpaceWeatherData(json: String): SpaceWeatherWidgetData? {
        return try {
            gson.fromJson(json, SpaceWeatherWidgetData::class.java)
        } catch (e: Exception) {
            Log.e("SpaceWeatherDataParser", "Failed to parse space weather data: ${e.message}")
            null
        }
    }
}
