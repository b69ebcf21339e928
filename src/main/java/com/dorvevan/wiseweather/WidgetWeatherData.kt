package com.dorvevan.wiseweather

import com.google.gson.annotations.SerializedName

/**
 * Complete weather snapshot sent to the widget.
 */
data class WidgetWeatherData(
	@SerializedName("lastUpdate")
	val lastUpdate: String,

	@SerializedName("subscription")
	val subscription: SubscriptionStatus?,

	@SerializedName("location")
	val location: LocationData,

	@SerializedName("isDaytime")
	val isDaytime: Boolean = true,

	@SerializedName("forecastTimeZone")
	val forecastTimeZone: String? = null,

	@SerializedName("hazard")
	val hazard: String? = null,

	@SerializedName("additionalHazardsCount")
	val additionalHazardsCount: Int = 0,

	@SerializedName("current")
	val current: CurrentWeather,

	@SerializedName("displayTemps")
	val displayTemps: DisplayTemps,

	@SerializedName("forecast")
	val forecast: List<ForecastDay> = emptyList(),

	@SerializedName("hourly")
	val hourly: List<HourlyForecast> = emptyList()
)
