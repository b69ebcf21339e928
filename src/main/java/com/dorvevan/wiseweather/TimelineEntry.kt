package com.dorvevan.wiseweather

/**
 * Visible only in this file; keeps each parsed frame with its source path.
 */
private data class TimelineEntry(
    val filePath: String,
    val frame: ParsedL2Frame
)
