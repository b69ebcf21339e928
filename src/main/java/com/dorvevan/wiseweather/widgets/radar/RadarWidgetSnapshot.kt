/*
 * Immutable snapshot of one radar widget render: image path, location, times, offline flag, map
 * span and center.
 */
package com.dorvevan.wiseweather.widgets.radar

data class RadarWidgetSnapshot(
    val imagePath: String,
    val locationName: String,
    val radarTimeEpochMs: Long?,
    val isOffline: Boolean,
    val spanMeters: Double,
    val updatedAtEpochMs: Long,
    val centerLatitude: Double = 0.0,
    val centerLongitude: Double = 0.0
)
