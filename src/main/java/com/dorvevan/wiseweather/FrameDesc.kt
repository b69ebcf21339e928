/*
 * Pairs a frame file path with the grid metadata used when the file has no header.
 */
package com.dorvevan.wiseweather

internal data class FrameDesc(
    val filePath: String,
    val fallback: FallbackFrameMeta,
)
