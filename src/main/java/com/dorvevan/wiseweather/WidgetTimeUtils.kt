/*
 * Turns a trimmed ISO-8601 instant string into epoch seconds, returning null for null, blank or
 * unparseable input.
 */
package com.dorvevan.wiseweather

import java.time.Instant

/** Parses ISO-8601 instants into epoch seconds. */
internal object WidgetTimeUtils {

    fun epochSecondsFromIso(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return try {
            Instant.parse(iso.trim()).epochSecond
        } catch (_: Exception) {
            null
        }
    }
}
