/*
 * Holds rendering inputs for a Level 2 radar sweep: site position, radial and gate geometry,
 * product scaling, Nyquist value, per-radial azimuths and lat/lon bounds.
 */
package com.dorvevan.wiseweather

internal data class Level2RendererMeta(
    val siteLat: Double,
    val siteLon: Double,
    val numRadials: Int,
    val numGates: Int,
    val firstGateMeters: Int,
    val gateSpacingMeters: Int,
    val productType: Int,
    val scale: Float,
    val offset: Float,
    val nyquistCms: Int,
    val firstAzimuthDegrees: Double,
    val azimuthDegrees: DoubleArray,
    val northLat: Double,
    val southLat: Double,
    val westLon: Double,
    val eastLon: Double,
)
