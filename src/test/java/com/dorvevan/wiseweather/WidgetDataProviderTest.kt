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

    private fun values(key: String, value: String) = ContentValues().apply {
        put(WidgetDataProvider.COLUMN_KEY, key)
        put(WidgetDataProvider.COLUMN_VALUE, value)
        put(WidgetDataProvider.COLUMN_TIMESTAMP, System.currentTimeMillis())
    }

    private fun read(uri: Uri, key: String): String? =
        resolver.query(uri, null, "${WidgetDataProvider.COLUMN_KEY} = ?", arrayOf(key), null)!!.use {
            if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(WidgetDataProvider.COLUMN_VALUE)) else null
        }

    @Test
    fun storeRoundTripThroughTheContentUri() {
        val uri = WidgetDataProvider.CONTENT_URI_WIDGET_DATA
        resolver.insert(uri, values("widget_7_data", "{\"t\":1}"))
        // A second insert of the same key replaces the row.
        resolver.insert(uri, values("widget_7_data", "{\"t\":2}"))
        assertEquals("{\"t\":2}", read(uri, "widget_7_data"))
        assertNull(read(WidgetDataProvider.CONTENT_URI_LOCATION_DATA, "widget_7_data"))

        assertEquals(1, resolver.delete(uri, "${WidgetDataProvider.COLUMN_KEY} = ?", arrayOf("widget_7_data")))
        assertNull(read(uri, "widget_7_data"))
    }

    @Test
    fun unknownPathIsRefused() {
        val unknown = Uri.parse("content://com.dorvevan.wiseweather.widgetdata/other")
        assertNull(resolver.insert(unknown, values("k", "v")))
        assertNull(resolver.query(unknown, null, null, null, null))
        assertEquals(0, resolver.delete(unknown, null, null))
    }
}
