/*
 * Shared helpers for radar drawing. They map longitude and latitude to normalized Web Mercator
 * coordinates in [0, 1], where y grows southward. They also copy float arrays into direct,
 * native-order buffers.
 */
package com.dorvevan.wiseweather

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan

private const val L2_MAGIC = 0x3150324C
private const val L2_CONTAINER_MAGIC = 0x3143324C
private const val L2_HEADER_BYTES = 40
private const val L2_CONTAINER_ENTRY_BYTES = 10
private const val L2_CONTAINER_BASE_BYTES = 8
// Normalized Web Mercator coordinates in [0, 1]
internal fun l2MercatorX(lon: Double): Double = (lon + 180.0) / 360.0
/**
 * The clamp keeps tan and cos finite and pins the result to the Mercator square; latitude 0 gives
 * ln(1) = 0, so y = 0.5, and about 85.05 gives y near 0.
 */
internal fun l2MercatorY(lat: Double): Double {
    val clamped = lat.coerceIn(-85.05112878, 85.05112878)
    val latRad = Math.toRadians(clamped)
    return 0.5 * (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI)
}
/**
 * Allocates 4 bytes per float, then rewinds to position 0 so a reader starts at the first value
 * rather than past the last.
 */
internal fun l2ToFloatBuffer(values: FloatArray): FloatBuffer {
    val direct = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    direct.put(values)
    (direct as Buffer).position(0)
    return direct
}
