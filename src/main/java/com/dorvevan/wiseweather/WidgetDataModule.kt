/*
 * Stores string key-value pairs for home screen widgets through a ContentProvider, mirrors them
 * into SharedPreferences, and exposes this to React Native as a bridge module. The companion holds
 * helpers that need only a Context. Writes insert a timestamped row, and reads take the newest row
 * for a key. An optional update derives a widget id from the key prefix and refreshes only the
 * receiver and Glance widget that own that id. The bridge methods wrap these helpers with promise
 * results, force-redraw every widget type and schedule WorkManager and alarm updates.
 */
package com.dorvevan.wiseweather

import android.content.Context
import android.os.Build
import android.util.Log

import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.updateAll
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.dorvevan.wiseweather.widgets.radar.RadarWidget
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetReceiver
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetRefreshWorker
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherRefreshWorker
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidget
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherRefreshWorker
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidget
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherRefreshWorker
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidget
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidgetReceiver
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * React Native module for widget data management using ContentProvider
 * 
 * This module bridges React Native and Android native widgets by storing
 * widget-specific data in the ContentProvider and in SharedPreferences.
 * 
 * Usage from React Native:
 * ```typescript
 * import { NativeModules } from 'react-native';
 * const { WidgetDataManager } = NativeModules;
 * 
 * // Store widget data
 * await WidgetDataManager.setItem('widget_config_123', JSON.stringify(config));
 * 
 * // Retrieve widget data
 * const config = await WidgetDataManager.getItem('widget_config_123');
 * ```
 * 
 * @see WidgetDataProvider for ContentProvider implementation
 */
class WidgetDataModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Members here need only a Context, so code outside the React bridge can read and write the
     * same store. The instance methods below call them with reactApplicationContext.
     */
    companion object {
        private const val TAG = "WidgetDataModule"
        /**
         * This is the preferences file that setItem and removeItem mirror into. No method in this
         * class reads it back, so reads come only from the provider.
         */
        private const val PREFS_NAME = "widget_shared_prefs"

        fun getSharedPreferences(context: Context): android.content.SharedPreferences {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        
        /**
         * Helper method to store widget data from any context
         */
        fun setWidgetData(context: Context, key: String, value: String, triggerUpdate: Boolean = false, rethrow: Boolean = false) {
            // Each call inserts a row stamped with the current time in milliseconds. getWidgetData
            // sorts by that timestamp descending, so readers see the latest write for a key.
            try {
                val values = android.content.ContentValues().apply {
                    put("key", key)
                    put("value", value)
                    put("timestamp", System.currentTimeMillis())
                }
                // A failed insert is logged and swallowed; only with rethrow (setItem) is it
                // rethrown, so setItem reports the failure.
                context.contentResolver.insert(WidgetDataProvider.CONTENT_URI_WIDGET_DATA, values)
                
                // The update is sent only after the insert has returned, so a refreshed widget
                // reading through getWidgetData can see the new value. Keys without a recognised
                // prefix are stored but trigger nothing.
                if (triggerUpdate) {
                    val widgetId = extractWidgetId(key)
                    if (widgetId != null) {
                        sendWidgetUpdateBroadcast(context, widgetId)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to store widget data: $key", e)
                if (rethrow) throw e
            }
        }
        
        fun deleteWidgetData(context: Context, key: String, rethrow: Boolean = false) {
            try {
                // The key is passed as a bound selection argument. Zero deleted rows is not
                // treated as an error and logs nothing.
                val deletedRows = context.contentResolver.delete(
                    WidgetDataProvider.CONTENT_URI_WIDGET_DATA,
                    "key = ?",
                    arrayOf(key)
                )
                
                if (deletedRows > 0) {
                    Log.d(TAG, "✅ Deleted widget data: $key")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to delete widget data: $key", e)
                // Only removeItem passes rethrow, so only its promise sees the failure. Other
                // callers get a logged no-op.
                if (rethrow) throw e
            }
        }
        
        fun getWidgetData(context: Context, key: String): String? {
            return try {
                // Only the value column is projected, newest first, so when several rows share the
                // key the first cursor row is the most recent write.
                val cursor = context.contentResolver.query(
                    WidgetDataProvider.CONTENT_URI_WIDGET_DATA,
                    arrayOf("value"),
                    "key = ?",
                    arrayOf(key),
                    "timestamp DESC"
                )
                
                // A null cursor makes the whole expression null through the safe call, and use
                // closes the cursor on every path. A missing value column throws from
                // getColumnIndexOrThrow and ends in the catch as null.
                cursor?.use { c ->
                    if (c.moveToFirst()) {
                        c.getString(c.getColumnIndexOrThrow("value"))
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to retrieve widget data: $key", e)
                // A missing key and a failed query both yield null, so callers cannot tell them
                // apart.
                null
            }
        }
        
        /**
         * Helper method to store location data from any context
         */
        fun setLocationData(context: Context, key: String, value: String, triggerUpdate: Boolean = false) {
            // This follows the same write path as setWidgetData but targets the location table and
            // has no rethrow option, so failures are only logged.
            try {
                val values = android.content.ContentValues().apply {
                    put("key", key)
                    put("value", value)
                    put("timestamp", System.currentTimeMillis())
                }
                context.contentResolver.insert(WidgetDataProvider.CONTENT_URI_LOCATION_DATA, values)
                
                if (triggerUpdate) {
                    // Trigger an update for the widget whose id is encoded in the key
                    val widgetId = extractWidgetId(key)
                    if (widgetId != null) {
                        sendWidgetUpdateBroadcast(context, widgetId)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to store location data: $key", e)
            }
        }
        
        /**
         * Helper method to retrieve location data from any context
         */
        fun getLocationData(context: Context, key: String): String? {
            // Same read as getWidgetData against the location table: the newest row wins, and a
            // missing key or any failure returns null.
            return try {
                val cursor = context.contentResolver.query(
                    WidgetDataProvider.CONTENT_URI_LOCATION_DATA,
                    arrayOf("value"),
                    "key = ?",
                    arrayOf(key),
                    "timestamp DESC"
                )
                
                cursor?.use { c ->
                    if (c.moveToFirst()) {
                        c.getString(c.getColumnIndexOrThrow("value"))
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to retrieve location data: $key", e)
                null
            }
        }
        
        /**
         * Helper method to extract widget ID from data keys
         */
        private fun extractWidgetId(key: String): Int? {
            // Prefixes are tried in order; each is anchored at the start and needs an underscore
            // after the digits. Example: fixed_strip_widget_42_config fails the first three
            // patterns because of the ^ anchor and matches the fourth, giving 42. radar_widget_7
            // has no trailing underscore, so it gives null.
            val widgetPattern = """^widget_(\d+)_""".toRegex()
            val widgetMatch = widgetPattern.find(key)
            if (widgetMatch != null) {
                // A digit run too large for Int makes toIntOrNull return null, and that null is
                // returned at once without trying the later patterns.
                return widgetMatch.groupValues.getOrNull(1)?.toIntOrNull()
            }
            
            val adaptivePattern = """^adaptive_widget_(\d+)_""".toRegex()
            val adaptiveMatch = adaptivePattern.find(key)
            if (adaptiveMatch != null) {
                return adaptiveMatch.groupValues.getOrNull(1)?.toIntOrNull()
            }

            val fixedSquarePattern = """^fixed_square_widget_(\d+)_""".toRegex()
            val fixedSquareMatch = fixedSquarePattern.find(key)
            if (fixedSquareMatch != null) {
                return fixedSquareMatch.groupValues.getOrNull(1)?.toIntOrNull()
            }

            val fixedStripPattern = """^fixed_strip_widget_(\d+)_""".toRegex()
            val fixedStripMatch = fixedStripPattern.find(key)
            if (fixedStripMatch != null) {
                return fixedStripMatch.groupValues.getOrNull(1)?.toIntOrNull()
            }

            val fixedMediumHourlyPattern = """^fixed_medium_hourly_widget_(\d+)_""".toRegex()
            val fixedMediumHourlyMatch = fixedMediumHourlyPattern.find(key)
            if (fixedMediumHourlyMatch != null) {
                return fixedMediumHourlyMatch.groupValues.getOrNull(1)?.toIntOrNull()
            }

            val radarPattern = """^radar_widget_(\d+)_""".toRegex()
            val radarMatch = radarPattern.find(key)
            if (radarMatch != null) {
                return radarMatch.groupValues.getOrNull(1)?.toIntOrNull()
            }

            return null
        }
        
        /**
         * Helper method to send widget update broadcast
         */
        private fun sendWidgetUpdateBroadcast(context: Context, widgetId: Int) {
            // The id is sent only to the receiver whose placed widgets include it, as a
            // single-element id array.
            try {
                // Send an update broadcast to the matching widget receiver type
                val fixedSquareIntent = android.content.Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                    putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                    component = android.content.ComponentName(
                        context.packageName,
                        "com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidgetReceiver"
                    )
                }
                // Each membership test is a fresh AppWidgetManager query. If that query fails, the
                // helper returns an empty array and this broadcast is skipped.
                if (widgetId in getFixedSquareWeatherWidgetIds(context)) context.sendBroadcast(fixedSquareIntent)

                val fixedStripIntent = android.content.Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                    putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                    component = android.content.ComponentName(
                        context.packageName,
                        "com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidgetReceiver"
                    )
                }
                if (widgetId in getFixedStripWeatherWidgetIds(context)) context.sendBroadcast(fixedStripIntent)

                val fixedMediumHourlyIntent = android.content.Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                    putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                    component = android.content.ComponentName(
                        context.packageName,
                        "com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidgetReceiver"
                    )
                }
                if (widgetId in getFixedMediumHourlyWeatherWidgetIds(context)) context.sendBroadcast(fixedMediumHourlyIntent)

                val radarIntent = android.content.Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                    putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                    component = android.content.ComponentName(
                        context.packageName,
                        "com.dorvevan.wiseweather.widgets.radar.RadarWidgetReceiver"
                    )
                }
                if (widgetId in getRadarWidgetIds(context)) context.sendBroadcast(radarIntent)

                // Each call creates a new main-thread scope, and this function returns before
                // these updates run. The four id lists are queried again inside, and any failure
                // here, including resolving the Glance id, is logged as a warning and never
                // reaches the caller.
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        val manager = GlanceAppWidgetManager(context)
                        // The numeric id is turned into a GlanceId once and reused for whichever
                        // widget class claims it.
                        val glanceId = manager.getGlanceIdBy(widgetId)
                        if (widgetId in getFixedSquareWeatherWidgetIds(context)) FixedSquareWeatherWidget().update(context, glanceId)
                        if (widgetId in getFixedStripWeatherWidgetIds(context)) FixedStripWeatherWidget().update(context, glanceId)
                        if (widgetId in getFixedMediumHourlyWeatherWidgetIds(context)) FixedMediumHourlyWeatherWidget().update(context, glanceId)
                        if (widgetId in getRadarWidgetIds(context)) RadarWidget().update(context, glanceId)
                    } catch (e: Exception) {
                        Log.w(TAG, "⚠️ Direct Glance update failed for widget $widgetId: ${e.message}")
                    }
                }
                
                // This is logged even when no receiver claimed the id and nothing was sent.
                Log.d(TAG, "📢 Sent targeted update broadcast for widget $widgetId")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to send widget update broadcast: ${e.message}", e)
            }
        }

        /**
         * Asks the system for the ids of placed widgets bound to the square receiver. Any
         * exception yields an empty array, so refresh loops run zero times and membership tests
         * come out false.
         */
        fun getFixedSquareWeatherWidgetIds(context: Context): IntArray {
            return try {
                val appWidgetManager = android.appwidget.AppWidgetManager.getInstance(context.applicationContext)
                appWidgetManager.getAppWidgetIds(
                    android.content.ComponentName(
                        context.applicationContext,
                        FixedSquareWeatherWidgetReceiver::class.java
                    )
                )
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Failed to query fixed square widget ids: ${e.message}")
                IntArray(0)
            }
        }

        /**
         * Enqueues one refresh worker per placed square widget, all with the same delay in
         * milliseconds. With no placed widgets, nothing is enqueued.
         */
        fun refreshFixedSquareWeatherWidgets(context: Context, delayMs: Long = 0L) {
            getFixedSquareWeatherWidgetIds(context).forEach { widgetId ->
                FixedSquareWeatherRefreshWorker.enqueue(
                    context.applicationContext,
                    widgetId,
                    delayMs
                )
            }
        }

        /**
         * Same lookup as getFixedSquareWeatherWidgetIds, for the strip receiver, with an empty
         * array on failure.
         */
        fun getFixedStripWeatherWidgetIds(context: Context): IntArray {
            return try {
                val appWidgetManager = android.appwidget.AppWidgetManager.getInstance(context.applicationContext)
                appWidgetManager.getAppWidgetIds(
                    android.content.ComponentName(
                        context.applicationContext,
                        FixedStripWeatherWidgetReceiver::class.java
                    )
                )
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Failed to query fixed strip widget ids: ${e.message}")
                IntArray(0)
            }
        }

        /**
         * Queues one strip refresh worker per placed strip widget, all with the same delay.
         */
        fun refreshFixedStripWeatherWidgets(context: Context, delayMs: Long = 0L) {
            getFixedStripWeatherWidgetIds(context).forEach { widgetId ->
                FixedStripWeatherRefreshWorker.enqueue(
                    context.applicationContext,
                    widgetId,
                    delayMs
                )
            }
        }

        /**
         * Same lookup as getFixedSquareWeatherWidgetIds, for the medium hourly receiver, with an
         * empty array on failure.
         */
        fun getFixedMediumHourlyWeatherWidgetIds(context: Context): IntArray {
            return try {
                val appWidgetManager = android.appwidget.AppWidgetManager.getInstance(context.applicationContext)
                appWidgetManager.getAppWidgetIds(
                    android.content.ComponentName(
                        context.applicationContext,
                        FixedMediumHourlyWeatherWidgetReceiver::class.java
                    )
                )
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Failed to query fixed medium hourly widget ids: ${e.message}")
                IntArray(0)
            }
        }

        /**
         * Queues one medium hourly refresh worker per placed widget, all with the same delay.
         */
        fun refreshFixedMediumHourlyWeatherWidgets(context: Context, delayMs: Long = 0L) {
            getFixedMediumHourlyWeatherWidgetIds(context).forEach { widgetId ->
                FixedMediumHourlyWeatherRefreshWorker.enqueue(
                    context.applicationContext,
                    widgetId,
                    delayMs
                )
            }
        }

        /**
         * Same lookup as getFixedSquareWeatherWidgetIds, for the radar receiver, with an empty
         * array on failure.
         */
        fun getRadarWidgetIds(context: Context): IntArray {
            return try {
                val appWidgetManager = android.appwidget.AppWidgetManager.getInstance(context.applicationContext)
                appWidgetManager.getAppWidgetIds(
                    android.content.ComponentName(
                        context.applicationContext,
                        RadarWidgetReceiver::class.java
                    )
                )
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Failed to query radar widget ids: ${e.message}")
                IntArray(0)
            }
        }

        fun refreshRadarWidgets(context: Context, delayMs: Long = 0L) {
            // Unlike the other refresh helpers, radar workers are enqueued with force set to true.
            getRadarWidgetIds(context).forEach { widgetId ->
                RadarWidgetRefreshWorker.enqueue(
                    context.applicationContext,
                    widgetId,
                    force = true,
                    delayMs = delayMs
                )
            }
        }
    }

    /**
     * JavaScript finds this module in NativeModules under the returned string, so changing it
     * breaks every JS caller.
     */
    override fun getName(): String {
        return "WidgetDataManager"
    }

    @ReactMethod
    fun setItem(key: String, value: String, promise: Promise? = null) {
        // The provider write comes first with rethrow set, so a provider failure skips the
        // preferences mirror and rejects the promise. triggerUpdate stays false, so storing a key
        // does not by itself refresh any widget.
        try {
            // Store data using ContentProvider
            setWidgetData(reactApplicationContext, key, value, rethrow = true)
            
            // Also store in SharedPreferences
            val prefs = getSharedPreferences(reactApplicationContext)
            // apply persists asynchronously, so the promise can resolve before the preferences
            // file is written to disk.
            prefs.edit().putString(key, value).apply()
            
            Log.d(TAG, "✅ [Widget] Stored data for key: $key")
            
            // The promise is optional; when it is null the data is still stored, but nothing is
            // reported back.
            promise?.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Widget] Error storing data: ${e.message}")
            promise?.reject("STORE_ERROR", "Failed to store widget data: ${e.message}")
        }
    }

    @ReactMethod
    fun getItem(key: String, promise: Promise) {
        try {
            // Get data from ContentProvider
            val providerData = getWidgetData(reactApplicationContext, key)
            // getWidgetData already turns query failures into null, so a provider error resolves
            // here with null rather than rejecting with RETRIEVE_ERROR.
            if (providerData != null) {
                Log.d(TAG, "✅ [Widget] Retrieved data for key: $key")
                promise.resolve(providerData)
            } else {
                Log.d(TAG, "⚠️ [Widget] No data found for key: $key")
                promise.resolve(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Widget] Error retrieving data: ${e.message}")
            promise.reject("RETRIEVE_ERROR", "Failed to retrieve widget data: ${e.message}")
        }
    }

    @ReactMethod
    fun removeItem(key: String, promise: Promise? = null) {
        // The provider delete runs first with rethrow set, so a failure there leaves the
        // preferences entry in place and rejects the promise.
        try {
            // Remove from ContentProvider
            deleteWidgetData(reactApplicationContext, key, rethrow = true)
            
            // Also remove from SharedPreferences for consistency
            val prefs = getSharedPreferences(reactApplicationContext)
            prefs.edit().remove(key).apply()
            
            Log.d(TAG, "✅ [Widget] Removed data for key: $key")
            promise?.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Widget] Error removing data: ${e.message}")
            promise?.reject("REMOVE_ERROR", "Failed to remove widget data: ${e.message}")
        }
    }

    @ReactMethod
    fun reloadAllWidgets(promise: Promise? = null) {
        // The outer try covers only starting the coroutine. The promise is settled later, inside
        // it, after the steps have run.
        try {
            // Launch coroutine to update Glance widgets
            CoroutineScope(Dispatchers.Main).launch {
                // Steps run one after another. An exception from any updateAll or enqueue stops
                // the remaining steps and rejects with RELOAD_ERROR, even though earlier widgets
                // were already redrawn.
                try {
                    // updateAll redraws every placed instance of each widget class. The refresh
                    // helpers below then queue one worker per placed widget with no delay.
                    FixedSquareWeatherWidget().updateAll(reactApplicationContext)
                    FixedStripWeatherWidget().updateAll(reactApplicationContext)
                    FixedMediumHourlyWeatherWidget().updateAll(reactApplicationContext)

                    SpaceWeatherWidget().updateAll(reactApplicationContext)
                    SpaceWeatherWidgetMedium().updateAll(reactApplicationContext)

                    RadarWidget().updateAll(reactApplicationContext)

                    // Enqueue refresh workers for every placed widget
                    refreshFixedSquareWeatherWidgets(reactApplicationContext)
                    refreshFixedStripWeatherWidgets(reactApplicationContext)
                    refreshFixedMediumHourlyWeatherWidgets(reactApplicationContext)
                    refreshRadarWidgets(reactApplicationContext)
                    
                    promise?.resolve(true)
                } catch (e: Exception) {
                    Log.e(TAG, "❌ [Widget] Error during force reload: ${e.message}")
                    promise?.reject("RELOAD_ERROR", "Failed to force reload widgets: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Widget] Error reloading widgets: ${e.message}")
            promise?.reject("RELOAD_ERROR", "Failed to reload widgets: ${e.message}")
        }
    }

    // Required for NativeEventEmitter in React Native
    @ReactMethod
    fun addListener(eventName: String) {
        // Keep: Required for RN built in Event Emitter Calls
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Keep: Required for RN built in Event Emitter Calls
    }

    /**
     * Get widget support status from the system
     */
    @ReactMethod
    fun isWidgetSupported(promise: Promise) {
        // Reports true on API 26 (Android 8.0, O) and above and false below. No query of the
        // widget host is made.
        try {
            // Check if app widgets are supported on this device
            val isSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            promise.resolve(isSupported)
        } catch (e: Exception) {
            promise.reject("CHECK_ERROR", "Failed to check widget support: ${e.message}")
        }
    }

    /**
     * Schedule periodic widget updates using WorkManager and WidgetAlarmScheduler
     */
    @ReactMethod
    fun schedulePeriodicWidgetUpdates(promise: Promise? = null) {
        // With a 15-minute interval and a 5-minute flex, each run may fall in the last 5 minutes
        // of its period, roughly minutes 10 to 15. Fifteen minutes is the smallest periodic
        // interval WorkManager accepts.
        try {
            Log.d(TAG, "⏰ [Widget] Scheduling periodic updates every 15 minutes")
            
            // Schedule periodic work using WorkManager
            val periodicWork = PeriodicWorkRequestBuilder<WidgetUpdateWorker>(
                15, TimeUnit.MINUTES,  // Repeat interval
                5, TimeUnit.MINUTES    // Flex interval
            ).build()
            
            // The unique name combined with the UPDATE policy means repeated calls update the
            // single existing periodic request instead of starting a second chain.
            WorkManager.getInstance(reactApplicationContext).enqueueUniquePeriodicWork(
                "widget_auto_update",
                ExistingPeriodicWorkPolicy.UPDATE,  // Update existing work with latest configuration
                periodicWork
            )
            
            // Also schedule a one-time update in 30 seconds
            val immediateWork = OneTimeWorkRequestBuilder<WidgetUpdateWorker>()
                .setInitialDelay(30, TimeUnit.SECONDS)  // Run once after 30 seconds
                .build()
            
            // The one-time request is not unique, so each call to this method queues another run
            // 30 seconds out.
            WorkManager.getInstance(reactApplicationContext).enqueue(immediateWork)
            Log.d(TAG, "✅ [Widget] Immediate update scheduled in 30 seconds")
            
            // Also schedule alarm-based updates
            WidgetAlarmScheduler.schedule(reactApplicationContext)
            
            Log.d(TAG, "✅ [Widget] Periodic updates scheduled successfully")
            // This is reached only after the alarm scheduler returns. If it throws, the
            // WorkManager requests already enqueued remain and the promise is rejected.
            promise?.resolve(true)
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ [Widget] Error scheduling periodic updates: ${e.message}")
            promise?.reject("SCHEDULE_ERROR", "Failed to schedule widget updates: ${e.message}")
        }
    }
}
