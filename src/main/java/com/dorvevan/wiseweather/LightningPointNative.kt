/*
 * One lightning point: latitude, longitude and a timestamp in seconds held as a float.
 */
package com.dorvevan.wiseweather

internal data class LightningPointNative(
    val latitude: Double,
    val longitude: Double,
    val timestampSec: Float,
)
