/*
 * Redraws one home-screen widget, chosen by its app widget id, as a WorkManager job. doWork reads
 * the id from the input data and blocks on the suspend refreshWidget. Any exception that escapes
 * is turned into a failed result. refreshWidget finds the receiver class that owns the id and
 * resolves a GlanceId, first by direct lookup with retries and then by scanning three Glance
 * widget classes. It then either updates the matching Glance widget and broadcasts to its
 * receiver, or, with no GlanceId, only broadcasts; only the receiver whose class name equals the
 * owner is ever targeted.
 */
package com.dorvevan.wiseweather

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidget
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidget
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidget
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidgetReceiver
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Synchronous Worker: the whole refresh, including its waits, runs on the thread WorkManager calls
 * doWork on.
 */
class WidgetRefreshWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {
    
    companion object {
        private const val TAG = "WidgetRefreshWorker"
    }
    
    override fun doWork(): Result {
        // The "widgetId" key wins; if it is absent, EXTRA_APPWIDGET_ID is read, and -1 if neither
        // is set. For example, input holding only EXTRA_APPWIDGET_ID = 42 yields 42.
        val widgetId = inputData.getInt("widgetId", 
            inputData.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        
        // -1 is the "no id" sentinel; the job fails at once without touching any widget.
        if (widgetId == -1) {
            Log.e(TAG, "❌ No widgetId provided to WidgetRefreshWorker")
            return Result.failure()
        }
        
        Log.d(TAG, "🔄 WidgetRefreshWorker starting for widget $widgetId")
        
        return try {
            // runBlocking bridges the suspend refresh into the blocking doWork, so this thread
            // waits through every delay. Exceptions rethrown by refreshWidget land in the catch
            // below.
            runBlocking {
                refreshWidget(widgetId)
            }
            Log.d(TAG, "✅ WidgetRefreshWorker completed successfully for widget $widgetId")
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "❌ WidgetRefreshWorker failed for widget $widgetId: ${e.message}", e)
            Result.failure()
        }
    }

    /**
     * Throws only for errors not caught by its own inner blocks; failed Glance updates and failed
     * broadcasts are logged and swallowed.
     */
    private suspend fun refreshWidget(widgetId: Int) {
        try {
            val context = applicationContext
            val glanceManager = GlanceAppWidgetManager(context)
            // Class name of the receiver that owns this widget id; only that provider is updated.
            val owner = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)?.provider?.className
            
            // Wait a bit for Glance to be ready
            delay(1000)
            
            // Get the GlanceId for this widget with retries
            var glanceId: GlanceId? = null
            // Up to ten lookups with 500 ms between them. Together with the first 1000 ms wait,
            // that is at most about 5.5 s of waiting before enumeration is tried. A thrown
            // exception counts as a failed attempt, the same as a null result.
            for (attempt in 0..9) {
                try {
                    glanceId = glanceManager.getGlanceIdBy(widgetId)
                    if (glanceId != null) {
                        Log.d(TAG, "✅ Found GlanceId on attempt ${attempt + 1} for widget $widgetId")
                        break
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "⚠️ GlanceId not ready on attempt ${attempt + 1}: ${e.message}")
                }
                
                // No pause after the tenth attempt, since the loop ends there anyway.
                if (attempt < 9) {
                    delay(500)
                }
            }
            
            // If we couldn't resolve a GlanceId, try enumerating known providers
            if (glanceId == null) {
                // Enumeration covers only these three widget classes; a space weather widget whose
                // direct lookup failed falls through to the broadcast path.
                val androidClasses = listOf(
                    FixedSquareWeatherWidget::class.java,
                    FixedStripWeatherWidget::class.java,
                    FixedMediumHourlyWeatherWidget::class.java
                )
                // Each class is scanned in turn, and the scan stops at the first class that yields
                // a match.
                for (clazz in androidClasses) {
                    try {
                        val ids = glanceManager.getGlanceIds(clazz)
                        // Attempt to match by mapping back to AppWidgetId
                        for (gid in ids) {
                            try {
                                // Maps each GlanceId back to its app widget id. An exception for
                                // one id is ignored, so the scan continues with the next id.
                                if (glanceManager.getAppWidgetId(gid) == widgetId) {
                                    glanceId = gid
                                    // Leaves only the inner loop; the check below ends the outer
                                    // loop.
                                    break
                                }
                            } catch (_: Exception) {}
                        }
                        if (glanceId != null) {
                            Log.d(TAG, "✅ Found GlanceId by enumeration (${clazz}) for widget $widgetId")
                            break
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "⚠️ Could not enumerate GlanceIds for $clazz: ${e.message}")
                    }
                }
            }

            // Reached only when both direct lookup and enumeration failed.
            if (glanceId == null) {
                Log.w(TAG, "⚠️ Could not find GlanceId for widget $widgetId, using broadcast fallback")
                
                // Fallback: send targeted AppWidgetHost update broadcasts to relevant providers only
                try {
                    val ids = intArrayOf(widgetId)
                    val targets = listOf(
                        FixedSquareWeatherWidgetReceiver::class.java,
                        FixedStripWeatherWidgetReceiver::class.java,
                        FixedMediumHourlyWeatherWidgetReceiver::class.java,
                        SpaceWeatherWidgetReceiver::class.java,
                        SpaceWeatherWidgetMediumReceiver::class.java
                    )
                    for (cls in targets) {
                        // Skips every receiver except the owner. If the owner is null or not in
                        // this list, no broadcast is sent, yet the success line below is still
                        // logged.
                        if (cls.name != owner) continue
                        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                            .setComponent(ComponentName(context, cls))
                        // ACTION_APPWIDGET_UPDATE with EXTRA_APPWIDGET_IDS makes the receiver run
                        // its update for just this one id.
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                        context.sendBroadcast(intent)
                    }
                    Log.d(TAG, "✅ Sent targeted broadcast fallback updates for widget $widgetId")
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Broadcast fallback failed: ${e.message}", e)
                }
                // Returns normally, so doWork reports success even when only the broadcast was
                // attempted.
                return
            }
            
            // Force update the specific widget
            if (owner == FixedSquareWeatherWidgetReceiver::class.java.name) try {
                FixedSquareWeatherWidget().update(context, glanceId)
                Log.d(TAG, "✅ Updated fixed square weather widget $widgetId")
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Fixed square weather widget update failed: ${e.message}")
            }
            
            if (owner == FixedStripWeatherWidgetReceiver::class.java.name) try {
                FixedStripWeatherWidget().update(context, glanceId)
                Log.d(TAG, "✅ Updated fixed strip weather widget $widgetId")
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Fixed strip weather widget update failed: ${e.message}")
            }
            
            if (owner == FixedMediumHourlyWeatherWidgetReceiver::class.java.name) try {
                FixedMediumHourlyWeatherWidget().update(context, glanceId)
                Log.d(TAG, "✅ Updated fixed medium hourly weather widget $widgetId")
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Fixed medium hourly weather widget update failed: ${e.message}")
            }
            
            if (owner == SpaceWeatherWidgetReceiver::class.java.name) try {
                SpaceWeatherWidget().update(context, glanceId)
                Log.d(TAG, "✅ Updated space weather widget $widgetId")
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Space weather widget update failed: ${e.message}")
            }
            
            if (owner == SpaceWeatherWidgetMediumReceiver::class.java.name) try {
                SpaceWeatherWidgetMedium().update(context, glanceId)
                Log.d(TAG, "✅ Updated medium space weather widget $widgetId")
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Medium space weather widget update failed: ${e.message}")
            }
            
            // Additional safety: also send a system broadcast to ensure update
            try {
                // This broadcast is sent whether or not the Glance update above succeeded, and it
                // goes to the same single owner receiver.
                val ids = intArrayOf(widgetId)
                val targets = listOf(
                    FixedSquareWeatherWidgetReceiver::class.java,
                    FixedStripWeatherWidgetReceiver::class.java,
                    FixedMediumHourlyWeatherWidgetReceiver::class.java,
                    SpaceWeatherWidgetReceiver::class.java,
                    SpaceWeatherWidgetMediumReceiver::class.java
                )
                for (cls in targets) {
                    // The same owner filter as in the fallback: an unknown or null owner means no
                    // broadcast is sent.
                    if (cls.name != owner) continue
                    val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(ComponentName(context, cls))
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    context.sendBroadcast(intent)
                }
                Log.d(TAG, "✅ Sent targeted broadcast updates for widget $widgetId")
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ System broadcast failed: ${e.message}")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error refreshing widget $widgetId: ${e.message}", e)
            // Rethrowing lets doWork catch the error and return failure. Errors reach here from
            // outside the inner try blocks, for example while creating the managers or during the
            // first delay.
            throw e
        }
    }
}
