/*
 * WidgetDataProvider is checked to refuse a content path it does not match: insert returns null,
 * query returns null and delete reports no rows.
 */
package com.dorvevan.wiseweather

import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetDataProviderTest {

    private val resolver = AndroidHost.application().contentResolver

    /**
     * Fills the key, value and timestamp columns, so the refusal comes from the path and not from
     * missing values.
     */
    private fun values(key: String, value: String) = ContentValues().apply {
        put(WidgetDataProvider.COLUMN_KEY, key)
        put(WidgetDataProvider.COLUMN_VALUE, value)
        put(WidgetDataProvider.COLUMN_TIMESTAMP, System.currentTimeMillis())
    }

    @Test
    fun unknownPathIsRefused() {
        // Same authority as the provider, but a path it does not handle.
        val unknown = Uri.parse("content://com.dorvevan.wiseweather.widgetdata/other")
        assertNull(resolver.insert(unknown, values("k", "v")))
        assertNull(resolver.query(unknown, null, null, null, null))
        assertEquals(0, resolver.delete(unknown, null, null))
    }
}
