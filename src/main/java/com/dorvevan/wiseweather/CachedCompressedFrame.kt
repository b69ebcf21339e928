/*
 * Pairs a frame's raw file bytes with its fallback metadata for caching.
 */
package com.dorvevan.wiseweather

internal data class CachedCompressedFrame(
    val fileData: ByteArray,
    val fallback: FallbackFrameMeta
)
