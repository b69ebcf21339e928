/*
 * Access-ordered map of parsed frames that drops its least recently used entry once it holds more
 * than three.
 */
package com.dorvevan.wiseweather

private class DecodedSampleCache : LinkedHashMap<String, ParsedFrame>(4, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ParsedFrame>?): Boolean {
        return size > 3
    }
}
