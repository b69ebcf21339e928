/*
 * Pairs renderer metadata with product and value-layout numbers, each defaulting to zero.
 */
package com.dorvevan.wiseweather

internal data class DecodedFrameInfo(
    val meta: RendererMeta,
    val productType: Int = 0,
    val scaleMax: Float = 0f,
    val valueOffset: Int = 0,
    val valueSize: Int = 0,
)
