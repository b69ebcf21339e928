/*
 * Holds one forecast day that Gson fills from JSON keys named like each property; low is the only
 * nullable value, so a day can carry no low temperature.
 */
package com.dorvevan.wiseweather

import com.google.gson.annotations.SerializedName

data class ForecastDay(
    @SerializedName("date") val date: String,
    @SerializedName("dayOfWeek") val dayOfWeek: String,
    @SerializedName("high") val high: Int,
    @SerializedName("low") val low: Int?,
    @SerializedName("condition") val condition: String,
    @SerializedName("icon") val icon: String,
    @SerializedName("precipChance") val precipChance: Int
)
