package com.dorvevan.wiseweather

import com.google.gson.annotations.SerializedName

/**
 * Data class to hold the space weather data needed for the widget.
 */
data class SpaceWeatherWidgetData(
    @SerializedName("lastUpdate")
    val lastUpdate: String,
    @SerializedName("subscription")
    val subscription: SubscriptionStatus?,
    @SerializedName("kpIndex")
    val kpIndex: Double,
    @SerializedName("kpString")
    val kpString: String,
    @SerializedName("solarWindSpeed")
    val solarWindSpeed: Int?,
    @SerializedName("bzValue")
    val bzValue: Double?,
    @SerializedName("density")
    val density: Double?,
    @SerializedName("kpForecast")
    val kpForecast: List<Double>?,
    @SerializedName("kpForecastStartDate")
    val kpForecastStartDate: String?
)
