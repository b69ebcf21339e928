/*
 * Stores widget and location key/value rows in SQLite and exposes them to other components through
 * content URIs. Every operation picks its table from the first path segment of the URI,
 * widget_data or location_data, and ignores the rest; an unrecognized segment gives a null cursor,
 * no insert, zero rows or no MIME type. Successful writes call notifyChange on the caller's URI,
 * and query ties its cursor to that same URI, so cursor observers hear about later writes. The
 * database helper is created in onCreate, which the framework runs before any other call.
 */
package com.dorvevan.wiseweather

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log

/**
 * Content Provider for managing widget data with database storage
 */
class WidgetDataProvider : ContentProvider() {

    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var databaseHelper: WidgetDatabaseHelper

    companion object {
        private const val TAG = "WidgetDataProvider"
        /**
         * The two content URIs below combine this authority with a path; the methods match only
         * the path segment and never check the authority.
         */
        private const val AUTHORITY = "com.dorvevan.wiseweather.widgetdata"
        private const val PATH_WIDGET_DATA = "widget_data"
        private const val PATH_LOCATION_DATA = "location_data"

        val CONTENT_URI_WIDGET_DATA: Uri = Uri.parse("content://$AUTHORITY/$PATH_WIDGET_DATA")
        val CONTENT_URI_LOCATION_DATA: Uri = Uri.parse("content://$AUTHORITY/$PATH_LOCATION_DATA")

        /**
         * These must stay equal to WidgetDatabaseHelper's column names, because they form the
         * default projection and the default sort column.
         */
        const val COLUMN_KEY = "key"
        const val COLUMN_VALUE = "value"
        const val COLUMN_TIMESTAMP = "timestamp"
    }

    override fun onCreate(): Boolean {
        databaseHelper = WidgetDatabaseHelper(context!!)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        val db = databaseHelper.readableDatabase
        val result = when (uri.pathSegments.firstOrNull()) {
            PATH_WIDGET_DATA -> {
                // A null projection selects key, value and timestamp, leaving out _id, and a null
                // sort order returns the newest timestamp first.
                db.query(
                    WidgetDatabaseHelper.TABLE_WIDGET_DATA,
                    projection ?: arrayOf(COLUMN_KEY, COLUMN_VALUE, COLUMN_TIMESTAMP),
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder ?: "$COLUMN_TIMESTAMP DESC"
                )
            }
            PATH_LOCATION_DATA -> {
                db.query(
                    WidgetDatabaseHelper.TABLE_LOCATION_DATA,
                    projection ?: arrayOf(COLUMN_KEY, COLUMN_VALUE, COLUMN_TIMESTAMP),
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder ?: "$COLUMN_TIMESTAMP DESC"
                )
            }
            else -> null
        }

        // Log the result for debugging
        if (result == null) {
            // A null cursor here means only that the path was unknown, since both table branches
            // return a cursor.
            Log.w(TAG, "🔍 ContentProvider query result: null cursor")
        }

        // Without this, a notifyChange on the same URI from insert, update or delete would not
        // reach observers of the returned cursor.
        result?.setNotificationUri(context?.contentResolver, uri)
        return result
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val db = databaseHelper.writableDatabase
        val id: Long = when (uri.pathSegments.firstOrNull()) {
            PATH_WIDGET_DATA -> {
                // The key column is UNIQUE, so inserting an existing key replaces that row and
                // gives it a new _id. Because value and timestamp are NOT NULL, leaving either out
                // makes the insert fail with -1.
                db.insertWithOnConflict(
                    WidgetDatabaseHelper.TABLE_WIDGET_DATA,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            PATH_LOCATION_DATA -> {
                db.insertWithOnConflict(
                    WidgetDatabaseHelper.TABLE_LOCATION_DATA,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            else -> -1
        }

        // -1 covers both a failed insert and an unknown path; on success the row id is appended,
        // for example …/location_data/12.
        return if (id != -1L) {
            context?.contentResolver?.notifyChange(uri, null)
            ContentUris.withAppendedId(uri, id)
        } else {
            null
        }
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        val db = databaseHelper.writableDatabase
        val rowsUpdated = when (uri.pathSegments.firstOrNull()) {
            PATH_WIDGET_DATA -> {
                // A null selection updates every row in the table.
                db.update(
                    WidgetDatabaseHelper.TABLE_WIDGET_DATA,
                    values,
                    selection,
                    selectionArgs
                )
            }
            PATH_LOCATION_DATA -> {
                db.update(
                    WidgetDatabaseHelper.TABLE_LOCATION_DATA,
                    values,
                    selection,
                    selectionArgs
                )
            }
            else -> 0
        }

        // Observers are notified only when a row changed, so updates that match nothing stay
        // silent.
        if (rowsUpdated > 0) {
            context?.contentResolver?.notifyChange(uri, null)
        }
        return rowsUpdated
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val db = databaseHelper.writableDatabase
        val rowsDeleted = when (uri.pathSegments.firstOrNull()) {
            PATH_WIDGET_DATA -> {
                // A null selection deletes every row in the table.
                db.delete(
                    WidgetDatabaseHelper.TABLE_WIDGET_DATA,
                    selection,
                    selectionArgs
                )
            }
            PATH_LOCATION_DATA -> {
                db.delete(
                    WidgetDatabaseHelper.TABLE_LOCATION_DATA,
                    selection,
                    selectionArgs
                )
            }
            else -> 0
        }

        if (rowsDeleted > 0) {
            context?.contentResolver?.notifyChange(uri, null)
        }
        return rowsDeleted
    }

    override fun getType(uri: Uri): String? {
        return when (uri.pathSegments.firstOrNull()) {
            // Both types are directory types, even for a URI that carries an appended row id.
            PATH_WIDGET_DATA -> "vnd.android.cursor.dir/vnd.dorvevan.wiseweather.widget_data"
            PATH_LOCATION_DATA -> "vnd.android.cursor.dir/vnd.dorvevan.wiseweather.location_data"
            else -> null
        }
    }
}
