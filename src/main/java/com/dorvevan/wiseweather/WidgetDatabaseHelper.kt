/*
 * Defines and creates the SQLite file that WidgetDataProvider reads and writes. It holds two
 * tables with the same layout: an autoincrement _id, a non-null UNIQUE text key, a non-null text
 * value and a non-null integer timestamp. SQLiteOpenHelper runs onCreate the first time the file
 * is opened and onUpgrade when DATABASE_VERSION is higher than the stored version. The upgrade
 * drops and rebuilds both tables, so every stored row is lost.
 */
package com.dorvevan.wiseweather

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * Database helper for widget data storage
 */
class WidgetDatabaseHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    companion object {
        private const val TAG = "WidgetDatabaseHelper"
        private const val DATABASE_NAME = "widget_data.db"
        /**
         * Raising this number makes the next open run onUpgrade, which wipes both tables.
         */
        private const val DATABASE_VERSION = 1

        // Table names
        const val TABLE_WIDGET_DATA = "widget_data"
        const val TABLE_LOCATION_DATA = "location_data"

        // Column names
        const val COLUMN_ID = "_id"
        /**
         * The UNIQUE constraint on this column is what makes the provider's CONFLICT_REPLACE
         * insert act as an upsert by key.
         */
        const val COLUMN_KEY = "key"
        const val COLUMN_VALUE = "value"
        const val COLUMN_TIMESTAMP = "timestamp"

        // SQL queries
        private const val CREATE_WIDGET_DATA_TABLE = """
            CREATE TABLE $TABLE_WIDGET_DATA (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_KEY TEXT UNIQUE NOT NULL,
                $COLUMN_VALUE TEXT NOT NULL,
                $COLUMN_TIMESTAMP INTEGER NOT NULL
            )
        """

        private const val CREATE_LOCATION_DATA_TABLE = """
            CREATE TABLE $TABLE_LOCATION_DATA (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_KEY TEXT UNIQUE NOT NULL,
                $COLUMN_VALUE TEXT NOT NULL,
                $COLUMN_TIMESTAMP INTEGER NOT NULL
            )
        """

        private const val CREATE_WIDGET_DATA_INDEX = """
            CREATE INDEX idx_widget_data_key ON $TABLE_WIDGET_DATA($COLUMN_KEY)
        """

        private const val CREATE_LOCATION_DATA_INDEX = """
            CREATE INDEX idx_location_data_key ON $TABLE_LOCATION_DATA($COLUMN_KEY)
        """
    }

    override fun onCreate(db: SQLiteDatabase) {
        Log.d(TAG, "Creating widget data database")

        // Create widget data table
        db.execSQL(CREATE_WIDGET_DATA_TABLE)
        // Both tables must exist before the index statements below, because each index names its
        // table.
        db.execSQL(CREATE_LOCATION_DATA_TABLE)

        // Create indexes for better performance
        db.execSQL(CREATE_WIDGET_DATA_INDEX)
        db.execSQL(CREATE_LOCATION_DATA_INDEX)

        Log.d(TAG, "Widget data database created successfully")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d(TAG, "Upgrading database from version $oldVersion to $newVersion")

        // Drop and recreate the tables
        db.execSQL("DROP TABLE IF EXISTS $TABLE_WIDGET_DATA")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_LOCATION_DATA")
        onCreate(db)
    }
}
