/*
 * Describes one download: its position in the request array, source URL and target path.
 */
package com.dorvevan.wiseweather

internal data class DownloadDesc(
    val index: Int,
    val url: String,
    val filePath: String,
)
