/*
 * Converts longitude and latitude into normalized Web Mercator coordinates and packs float arrays
 * into direct native-order buffers.
 */
package com.dorvevan.wiseweather

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

// Normalized Web Mercator coordinates in [0, 1].
internal fun lightningMercatorX(lon: Double): Double = (lon + 180.0) / 360.0

internal fun lightningMercatorY(lat: Double): Double {
    // Clamping to the Web Mercator limit keeps y within [0, 1]; latitude 0 gives ln(1) = 0 and so
    // y = 0.5.
    val clamped = lat.coerceIn(-85.05112878, 85.05112878)
    val phi = Math.toRadians(clamped)
    return (1.0 - kotlin.math.ln(kotlin.math.tan(phi) + (1.0 / kotlin.math.cos(phi))) / Math.PI) / 2.0
}

internal fun lightningToFloatBuffer(values: FloatArray): FloatBuffer {
    return ByteBuffer.allocateDirect(values.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply {
            put(values)
            position(0)
        }
}
