package com.dorvevan.wiseweather

/**
 * Visible only in this file; pairs a file path with its product type.
 */
private data class TimelineDescriptor(
    val filePath: String,
    val productType: Int
)
