/*
 * Completes a widget's setup by returning RESULT_OK with the widget id to the caller, queuing two
 * delayed WidgetRefreshWorker runs for that widget, and finishing the activity. The result is set
 * before any scheduling, so if scheduling throws, the error is only logged and the setup is still
 * reported as successful.
 */
package com.dorvevan.wiseweather

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.util.Log

import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

internal suspend fun WidgetConfigurationActivity.saveLocationRefresh() {
            // Set result
            val resultIntent = Intent()
            // The extra tells the caller which widget the OK result belongs to.
            resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(Activity.RESULT_OK, resultIntent)

            Log.d("WidgetConfig", "✅ Configuration complete for widget $appWidgetId")

            // Schedule two delayed refreshes of the configured widget
            try {
                // First refresh at 2 seconds
                val delayedWorkRequest =
                        OneTimeWorkRequestBuilder<WidgetRefreshWorker>()
                                .setInputData(
                                        Data.Builder().putInt("widgetId", appWidgetId).build()
                                )
                                .setInitialDelay(2, TimeUnit.SECONDS)
                                .build()

                // Second refresh at 5 seconds
                val secondDelayedWorkRequest =
                        OneTimeWorkRequestBuilder<WidgetRefreshWorker>()
                                .setInputData(
                                        Data.Builder().putInt("widgetId", appWidgetId).build()
                                )
                                .setInitialDelay(5, TimeUnit.SECONDS)
                                .build()

                // Both requests go in one enqueue call, and each carries the widget id under
                // "widgetId". Their delays count from enqueue, so the runs come about 2 and 5
                // seconds later.
                WorkManager.getInstance(applicationContext)
                        .enqueue(listOf(delayedWorkRequest, secondDelayedWorkRequest))
                Log.d(
                        "WidgetConfig",
                        "⏰ Scheduled post-config delayed refreshes for widget $appWidgetId"
                )
            } catch (e: Exception) {
                // Only the message is logged; the activity still finishes below with the OK result
                // already set.
                Log.e("WidgetConfig", "❌ Failed to schedule post-config refreshes: ${e.message}")
            }

            finish()
        }
