package com.dorvevan.wiseweather.widgets.v2

/**
 * Adaptive widget settings persisted alongside each placed widget instance.
 */
data class AdaptiveWeatherWidgetConfig(
    val locationId: String,
    val locationName: String,
    val latitude: Double,
    val longitude: Double,
    val isCurrent: Boolean,
    val backgroundStyle: String = "colored",
    val forecastType: String = "hourly",
    val updatedAtEpochMs: Long = System.currentTimeMillis()
)
