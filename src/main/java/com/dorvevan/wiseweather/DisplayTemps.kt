/*
 * Carries a day's high and low temperatures with their display labels, mapped by Gson to the JSON
 * keys named.
 */
package com.dorvevan.wiseweather

import com.google.gson.annotations.SerializedName

/**
 * Kotlin callers that omit isEveningMode get false.
 */
data class DisplayTemps(
    @SerializedName("high")
    val high: Int,
    @SerializedName("low")
    val low: Int,
    @SerializedName("highLabel")
    val highLabel: String,
    @SerializedName("lowLabel")
    val lowLabel: String,
    @SerializedName("isEveningMode")
    val isEveningMode: Boolean = false
)
