/*
 * Holds decoded frame bytes with their RendererMeta, product type and scale maximum.
 */
package com.dorvevan.wiseweather

internal data class ParsedFrame(
    val values: ByteArray,
    val meta: RendererMeta,
    val productType: Int = 0,
    val scaleMax: Float = 0f
)
