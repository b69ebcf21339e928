/*
 * Immutable record of one strike's position plus a Float timestamp in seconds.
 */
package com.dorvevan.wiseweather

internal data class KeptLightningStrike(
    val latitude: Double,
    val longitude: Double,
    val timestampSec: Float
)
