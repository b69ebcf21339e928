/*
 * Holds one current-conditions reading that Gson parses, with each property mapped to a JSON key
 * of the same name. Temperatures come in two integer fields, and windGust is the only nullable
 * property.
 */
package com.dorvevan.wiseweather

import com.google.gson.annotations.SerializedName

data class CurrentWeather(
    @SerializedName("temperature") val temperature: Int,
    @SerializedName("temperatureC") val temperatureC: Int,
    @SerializedName("feelsLike") val feelsLike: Int,
    @SerializedName("condition") val condition: String,
    @SerializedName("icon") val icon: String,
    @SerializedName("humidity") val humidity: Int,
    @SerializedName("windSpeed") val windSpeed: Int,
    @SerializedName("windDirection") val windDirection: String,
    @SerializedName("windGust") val windGust: Int? = null,
)
