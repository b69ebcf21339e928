/*
 * Maps longitude and latitude onto normalized 0..1 Web Mercator coordinates and copies float
 * arrays into direct, native-ordered buffers that native code can read. It also names the header
 * sizes and product type codes of the frame format; the decoders in MRMSRadarModule use the same
 * numbers as literals.
 */
package com.dorvevan.wiseweather

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan

private const val MRMS_MAGIC = 0x4D524D53

private const val MRMS_HEADER_BYTES = 32

private const val MRMS_HEADER_BYTES_V2 = 40

private const val PRODUCT_TYPE_DBZ = 0

private const val PRODUCT_TYPE_PRECIP = 1

private const val PRODUCT_TYPE_PRECIP_TYPE = 2

private const val PRODUCT_TYPE_PRECIP_FLOAT32 = 3

private const val PRODUCT_TYPE_LEVEL2_VELOCITY = 4

/**
 * Longitude -180 maps to 0, 0 to 0.5 and 180 to 1.
 */
internal fun mercatorX(lon: Double): Double = (lon + 180.0) / 360.0

internal fun mercatorY(lat: Double): Double {
    // The clamp keeps tan and 1/cos finite near the poles. The result is 0.5 at the equator and
    // shrinks toward 0 going north, so y grows southward.
    val clamped = lat.coerceIn(-85.05112878, 85.05112878)
    val r = Math.toRadians(clamped)
    return (1.0 - ln(tan(r) + (1.0 / cos(r))) / Math.PI) / 2.0
}

/**
 * The buffer is direct and uses native byte order, so native readers see the floats without
 * copying or swapping. Its position is reset to 0 after the put, so a reader starts at the first
 * value rather than at the end.
 */
internal fun toFloatBuffer(values: FloatArray): FloatBuffer {
    val buffer = ByteBuffer.allocateDirect(values.size * Float.SIZE_BYTES)
    buffer.order(ByteOrder.nativeOrder())
    return buffer.asFloatBuffer().apply {
        put(values)
        (this as Buffer).position(0)
    }
}
