/*
 * Converts widget configs and weather snapshots to and from JSON with one shared Gson instance.
 * Both parse functions return null instead of throwing when the input is null, blank or malformed.
 * Parsed configs also get default values filled in.
 */
package com.dorvevan.wiseweather.widgets.v2

import com.google.gson.Gson

object AdaptiveWeatherSnapshotParser {
    private val gson = Gson()

    /**
     * A null or blank background style becomes "colored", and any forecast type other than "daily"
     * becomes "hourly". The same object is returned when neither value changes.
     */
    private fun normalizeConfig(config: AdaptiveWeatherWidgetConfig): AdaptiveWeatherWidgetConfig {
        val backgroundStyle = config.backgroundStyle?.takeIf { it.isNotBlank() } ?: "colored"
        val forecastType = when (config.forecastType) {
            "daily" -> "daily"
            else -> "hourly"
        }
        if (backgroundStyle == config.backgroundStyle && forecastType == config.forecastType) {
            return config
        }
        return config.copy(
            backgroundStyle = backgroundStyle,
            forecastType = forecastType
        )
    }

    fun parseConfig(json: String?): AdaptiveWeatherWidgetConfig? {
        if (json.isNullOrBlank()) return null
        return try {
            gson.fromJson(json, AdaptiveWeatherWidgetConfig::class.java)?.let(::normalizeConfig)
        } catch (_: Exception) {
            null
        }
    }

    fun parseSnapshot(json: String?): AdaptiveWeatherSnapshot? {
        if (json.isNullOrBlank()) return null
        return try {
            gson.fromJson(json, AdaptiveWeatherSnapshot::class.java)
        } catch (_: Exception) {
            null
        }
    }

    fun toJson(config: AdaptiveWeatherWidgetConfig): String = gson.toJson(config)

    fun toJson(snapshot: AdaptiveWeatherSnapshot): String = gson.toJson(snapshot)
}
