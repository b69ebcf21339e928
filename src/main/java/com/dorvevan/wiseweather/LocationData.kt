/*
 * Gson model of a named location; the annotations fix the JSON keys independently of the Kotlin
 * property names.
 */
package com.dorvevan.wiseweather

import com.google.gson.annotations.SerializedName

data class LocationData(
    @SerializedName("name")
    val name: String,

    @SerializedName("latitude")
    val latitude: Double,

    @SerializedName("longitude")
    val longitude: Double,
)
