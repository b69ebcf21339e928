package com.dorvevan.wiseweather

/**
 * Keeps each parsed frame with its source path.
 */
internal data class TimelineEntry(
    val filePath: String,
    val frame: ParsedL2Frame
)
