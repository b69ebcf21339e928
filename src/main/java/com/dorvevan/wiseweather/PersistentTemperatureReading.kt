package com.dorvevan.wiseweather

import kotlin.math.round

/**
 * The persistent temperature notification's reading, cached as Gson JSON. The temperature is kept
 * in °F and converted only for display.
 */
data class PersistentTemperatureReading(
    val temperatureF: Int,
    val condition: String,
    val locationName: String,
    val latitude: Double,
    val longitude: Double,
    val updatedAtEpochMs: Long
) {
    fun temperatureC(): Int = round((temperatureF - 32) * 5.0 / 9.0).toInt()
}
