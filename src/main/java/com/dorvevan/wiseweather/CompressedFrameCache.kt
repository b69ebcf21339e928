package com.dorvevan.wiseweather

// Access-ordered LRU cache holding at most 30 compressed frames.
internal class CompressedFrameCache :
    LinkedHashMap<String, CachedCompressedFrame>(31, 0.75f, true) {
    /**
     * LinkedHashMap calls this after every insert; evicting at size 31 keeps at most 30 entries.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedCompressedFrame>?): Boolean {
        return size > 30
    }
}
