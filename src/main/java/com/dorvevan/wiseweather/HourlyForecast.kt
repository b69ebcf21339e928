/*
 * Holds one forecast hour that Gson fills from JSON keys named like each property; time and
 * hourLabel stay strings, while temperature, precipChance and windSpeed are whole numbers.
 */
package com.dorvevan.wiseweather

import com.google.gson.annotations.SerializedName

data class HourlyForecast(
    @SerializedName("time") val time: String,
    @SerializedName("hourLabel") val hourLabel: String,
    @SerializedName("temperature") val temperature: Int,
    @SerializedName("condition") val condition: String,
    @SerializedName("icon") val icon: String,
    @SerializedName("precipChance") val precipChance: Int,
    @SerializedName("windSpeed") val windSpeed: Int,
    @SerializedName("windDirection") val windDirection: String
)
