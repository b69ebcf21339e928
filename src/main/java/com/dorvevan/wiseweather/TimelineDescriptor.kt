package com.dorvevan.wiseweather

/**
 * Pairs a file path with its product type.
 */
internal data class TimelineDescriptor(
    val filePath: String,
    val productType: Int
)
