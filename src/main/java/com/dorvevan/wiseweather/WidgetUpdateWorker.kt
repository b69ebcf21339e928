/*
 * Keeps the home-screen widgets current during one background run: it refetches space-weather data
 * and stores it as JSON, then refreshes and redraws every installed fixed-weather and radar
 * widget, then asks each Glance widget type to redraw. Widget ids come from AppWidgetManager per
 * receiver class, and each id goes through the same load-old-snapshot, refresh, update,
 * compare-timestamps sequence. Two counters shared across the four loops tally fresh versus cached
 * results for logging. Each stage has its own try/catch so one failing stage does not stop the
 * later ones, and the run reports success unless an exception escapes all of them.
 */
package com.dorvevan.wiseweather

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.glance.appwidget.updateAll
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dorvevan.wiseweather.widgets.radar.RadarWidget
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetReceiver
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetUpdater
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidget
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidgetUpdater
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidget
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidgetUpdater
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidget
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidgetUpdater
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking

/**
 * Periodic worker responsible for:
 *
 * 1. Re-fetching space-weather data so the home-screen widgets stay fresh.
 * 2. Refreshing the snapshot of every fixed weather and radar widget.
 * 3. Redrawing Glance-based widgets via each widget type's
 *    [androidx.glance.appwidget.updateAll] call.
 */
class WidgetUpdateWorker(context: Context, workerParams: WorkerParameters)
    : Worker(context, workerParams) {

    /**
     * Holds only the log tag shared by every log call in doWork.
     */
    companion object {
        private const val TAG = "WidgetUpdateWorker"
    }

    /**
     * Runs the stages in a fixed order (ids, space weather, snapshots, redraw, summary) and
     * returns Result.success() unless an exception escapes the inner handlers, in which case it
     * returns Result.failure().
     */
    override fun doWork(): Result {
        return try {
            Log.d(TAG, "🔄 Widget auto-update started...")
            
            // Used only to serialize the fetched space-weather object into the JSON string stored
            // below.
            val gson = Gson()

            // Collect the installed widget ids for each widget family.
            val glanceWidgetManager = AppWidgetManager.getInstance(applicationContext)
            // Each lookup returns the ids bound to one receiver class; a family with no installed
            // widgets yields an empty array, and its loop below then does nothing.
            val squareWidgetIds = glanceWidgetManager.getAppWidgetIds(
                ComponentName(applicationContext, FixedSquareWeatherWidgetReceiver::class.java)
            )
            val stripWidgetIds = glanceWidgetManager.getAppWidgetIds(
                ComponentName(applicationContext, FixedStripWeatherWidgetReceiver::class.java)
            )
            val mediumWidgetIds = glanceWidgetManager.getAppWidgetIds(
                ComponentName(applicationContext, FixedMediumHourlyWeatherWidgetReceiver::class.java)
            )
            val radarWidgetIds = glanceWidgetManager.getAppWidgetIds(
                ComponentName(applicationContext, RadarWidgetReceiver::class.java)
            )
            // The merged, de-duplicated lists serve only for logging and for the final all-stale
            // check; the refresh loops below iterate the per-family arrays.
            val weatherWidgetIds = (squareWidgetIds.toList() + stripWidgetIds.toList() + mediumWidgetIds.toList()).distinct()
            val allWidgetIds = (weatherWidgetIds + radarWidgetIds.toList()).distinct()
            Log.d(TAG, "📱 Found ${weatherWidgetIds.size} fixed weather widget(s): $weatherWidgetIds")
            Log.d(TAG, "📡 Found ${radarWidgetIds.size} radar widget(s): ${radarWidgetIds.toList()}")

            // Always fetch fresh space weather data for widgets
            try {
                // runBlocking holds the worker thread until the suspend fetch finishes, so the
                // stored data is in place before any widget is refreshed or redrawn.
                val spaceWeatherData = runBlocking {
                    SpaceWeatherDataFetcher.fetchSpaceWeatherData(applicationContext, true)
                }

                // On a null result setWidgetData is not called, so this run leaves the
                // "space_weather_data" entry untouched.
                if (spaceWeatherData != null) {
                    val jsonData = gson.toJson(spaceWeatherData)
                    // Stored as a JSON string under a fixed key, in the form Gson produced from
                    // the fetched object.
                    WidgetDataModule.setWidgetData(applicationContext, "space_weather_data", jsonData)
                    
                    val kpValue = spaceWeatherData.kpIndex
                    val solarWindValue = spaceWeatherData.solarWindSpeed
                    val bzValue = spaceWeatherData.bzValue
                    val densityValue = spaceWeatherData.density
                    
                    Log.d(TAG, "✅ Updated space weather data: KP=$kpValue, Speed=$solarWindValue, Bz=$bzValue, Density=$densityValue")
                } else {
                    Log.w(TAG, "⚠️ Space weather data fetch returned null")
                }
            } catch (e: Exception) {
                // Catching here keeps a space-weather failure from skipping the per-widget refresh
                // that follows.
                Log.e(TAG, "❌ Error updating space weather data: ${e.message}", e)
            }

            // Refresh each widget's snapshot, counting fresh versus cached results.
            var weatherWidgetsRefreshed = 0
            // Each processed id raises exactly one of these two counters, because every branch and
            // the catch increment once and the counted increments sit after the calls that can
            // throw.
            var staleWidgets = 0
            runBlocking {
                squareWidgetIds.forEach { appWidgetId ->
                    try {
                        // Read before the refresh so its timestamp can be compared with the new
                        // snapshot's; it is null when the widget has no saved snapshot yet.
                        val previousFetchedAt = com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherRepository.loadSnapshot(
                            applicationContext,
                            appWidgetId,
                            com.dorvevan.wiseweather.widgets.v2.WeatherGlanceStorageKind.FIXED_SQUARE
                        )?.fetchedAtEpochMs
                        val snapshot = com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherRepository.refreshSnapshot(
                            applicationContext,
                            appWidgetId,
                            true,
                            com.dorvevan.wiseweather.widgets.v2.WeatherGlanceStorageKind.FIXED_SQUARE
                        )
                        // No snapshot counts as stale and the widget is not updated; the loop goes
                        // on to the next id.
                        if (snapshot == null) {
                            staleWidgets++
                            Log.w(TAG, "⚠️ Fixed square widget $appWidgetId produced no snapshot during auto-update")
                        } else {
                            // The widget is updated before the freshness check, so it is redrawn
                            // even when the refresh kept cached data.
                            FixedSquareWeatherWidgetUpdater.updateWidget(applicationContext, appWidgetId)
                            // For example, a previous fetchedAtEpochMs of 1000 and a new one of
                            // 1000 count as stale, 1000 then 2000 counts as refreshed, and a
                            // missing previous snapshot always counts as refreshed.
                            if (previousFetchedAt != null && snapshot.fetchedAtEpochMs == previousFetchedAt) {
                                staleWidgets++
                                Log.w(TAG, "⚠️ Fixed square widget $appWidgetId kept cached data during auto-update")
                            } else {
                                weatherWidgetsRefreshed++
                            }
                        }
                    } catch (e: Exception) {
                        // An exception from the load, the refresh or the updater is logged and
                        // counted as stale for this id only; the remaining ids still run.
                        staleWidgets++
                        Log.w(TAG, "⚠️ Fixed square refresh failed for $appWidgetId: ${e.message}")
                    }
                }

                // Same sequence as the square loop, using the FIXED_STRIP storage kind and the
                // strip updater.
                stripWidgetIds.forEach { appWidgetId ->
                    try {
                        val previousFetchedAt = com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherRepository.loadSnapshot(
                            applicationContext,
                            appWidgetId,
                            com.dorvevan.wiseweather.widgets.v2.WeatherGlanceStorageKind.FIXED_STRIP
                        )?.fetchedAtEpochMs
                        val snapshot = com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherRepository.refreshSnapshot(
                            applicationContext,
                            appWidgetId,
                            true,
                            com.dorvevan.wiseweather.widgets.v2.WeatherGlanceStorageKind.FIXED_STRIP
                        )
                        if (snapshot == null) {
                            staleWidgets++
                            Log.w(TAG, "⚠️ Fixed strip widget $appWidgetId produced no snapshot during auto-update")
                        } else {
                            FixedStripWeatherWidgetUpdater.updateWidget(applicationContext, appWidgetId)
                            if (previousFetchedAt != null && snapshot.fetchedAtEpochMs == previousFetchedAt) {
                                staleWidgets++
                                Log.w(TAG, "⚠️ Fixed strip widget $appWidgetId kept cached data during auto-update")
                            } else {
                                weatherWidgetsRefreshed++
                            }
                        }
                    } catch (e: Exception) {
                        staleWidgets++
                        Log.w(TAG, "⚠️ Fixed strip refresh failed for $appWidgetId: ${e.message}")
                    }
                }

                // Same sequence again, using the FIXED_MEDIUM_HOURLY storage kind and the medium
                // hourly updater.
                mediumWidgetIds.forEach { appWidgetId ->
                    try {
                        val previousFetchedAt = com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherRepository.loadSnapshot(
                            applicationContext,
                            appWidgetId,
                            com.dorvevan.wiseweather.widgets.v2.WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY
                        )?.fetchedAtEpochMs
                        val snapshot = com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherRepository.refreshSnapshot(
                            applicationContext,
                            appWidgetId,
                            true,
                            com.dorvevan.wiseweather.widgets.v2.WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY
                        )
                        if (snapshot == null) {
                            staleWidgets++
                            Log.w(TAG, "⚠️ Fixed medium hourly widget $appWidgetId produced no snapshot during auto-update")
                        } else {
                            FixedMediumHourlyWeatherWidgetUpdater.updateWidget(applicationContext, appWidgetId)
                            if (previousFetchedAt != null && snapshot.fetchedAtEpochMs == previousFetchedAt) {
                                staleWidgets++
                                Log.w(TAG, "⚠️ Fixed medium hourly widget $appWidgetId kept cached data during auto-update")
                            } else {
                                weatherWidgetsRefreshed++
                            }
                        }
                    } catch (e: Exception) {
                        staleWidgets++
                        Log.w(TAG, "⚠️ Fixed medium hourly refresh failed for $appWidgetId: ${e.message}")
                    }
                }

                // Radar snapshots come from their own repository with no storage kind, and
                // freshness is judged by updatedAtEpochMs instead of fetchedAtEpochMs.
                radarWidgetIds.forEach { appWidgetId ->
                    try {
                        val previousUpdatedAt = com.dorvevan.wiseweather.widgets.radar.RadarWidgetRepository.loadSnapshot(
                            applicationContext,
                            appWidgetId
                        )?.updatedAtEpochMs
                        val snapshot = com.dorvevan.wiseweather.widgets.radar.RadarWidgetRepository.refreshSnapshot(
                            applicationContext,
                            appWidgetId,
                            true
                        )
                        if (snapshot == null) {
                            staleWidgets++
                            Log.w(TAG, "⚠️ Radar widget $appWidgetId produced no snapshot during auto-update")
                        } else {
                            RadarWidgetUpdater.updateWidget(applicationContext, appWidgetId)
                            if (previousUpdatedAt != null && snapshot.updatedAtEpochMs == previousUpdatedAt) {
                                staleWidgets++
                                Log.w(TAG, "⚠️ Radar widget $appWidgetId kept cached data during auto-update")
                            } else {
                                weatherWidgetsRefreshed++
                            }
                        }
                    } catch (e: Exception) {
                        staleWidgets++
                        Log.w(TAG, "⚠️ Radar refresh failed for $appWidgetId: ${e.message}")
                    }
                }
            }

            // refreshed plus stale equals the total number of ids across the four arrays, which
            // can exceed allWidgetIds.size if one id appears in more than one family, since that
            // list is de-duplicated.
            Log.d(TAG, "✅ Auto-update results: refreshed=$weatherWidgetsRefreshed, stale=$staleWidgets, widgets=${allWidgetIds.size}")

            // Redraw every widget type with its updateAll() call
            runBlocking {
                // One try covers all the calls, so an exception from any updateAll skips every
                // call after it in this block.
                try {
                    // Update fixed widgets using explicit updateAll()
                    FixedSquareWeatherWidget().updateAll(applicationContext)
                    FixedStripWeatherWidget().updateAll(applicationContext)
                    FixedMediumHourlyWeatherWidget().updateAll(applicationContext)
                    RadarWidget().updateAll(applicationContext)

                    // Update other widgets
                    SpaceWeatherWidget().updateAll(applicationContext)
                    SpaceWeatherWidgetMedium().updateAll(applicationContext)
                    WeatherWidget().updateAll(applicationContext)
                    WeatherWidgetMedium().updateAll(applicationContext)
                    WeatherWidgetStrip().updateAll(applicationContext)

                    Log.d(TAG, "✅ All widget types updated successfully")
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Error updating widgets: ${e.message}", e)
                }
            }

            // Logs a warning only when widgets exist, none were refreshed and at least one was
            // stale; for example 3 widgets with refreshed=0 and stale=3 warn, and the run still
            // returns success.
            if (allWidgetIds.isNotEmpty() && weatherWidgetsRefreshed == 0 && staleWidgets > 0) {
                Log.w(TAG, "⚠️ Auto-update kept cached data for all ${allWidgetIds.size} widget(s); next run on schedule (no WorkManager retry)")
            }

            Log.d(TAG, "✅ Widget update completed (all widget types)")
            // Returned even when every widget kept cached data, so WorkManager does not retry; the
            // next run comes from the schedule.
            Result.success()
        } catch (e: Exception) {
            // Reached only by exceptions outside the inner handlers, such as the widget-id lookups
            // or the final logging; the exception is not passed to the log call here, so no stack
            // trace is logged.
            Log.e(TAG, "❌ Widget update failed: ${e.message}")
            Result.failure()
        }
    }
}
