package com.dorvevan.wiseweather

import com.google.gson.annotations.SerializedName

/**
 * A widget's saved location configuration, as the configuration screen stores it
 * (id, name, latitude, longitude, isCurrent).
 */
data class WidgetConfiguration(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("latitude") val latitude: Double = 0.0,
    @SerializedName("longitude") val longitude: Double = 0.0,
    @SerializedName("isCurrent") val isCurrent: Boolean = false
)
