/*
 * Cached weather data for one widget, with its background style and fetch time.
 */
package com.dorvevan.wiseweather.widgets.v2

import com.dorvevan.wiseweather.WidgetWeatherData

data class AdaptiveWeatherSnapshot(
    val backgroundStyle: String,
    val fetchedAtEpochMs: Long,
    val weatherData: WidgetWeatherData
)
