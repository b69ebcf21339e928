package com.dorvevan.wiseweather

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the persistent temperature notification (id 7301) in the status
 * bar. PersistentTemperatureController builds every notification; the service only shows it.
 */
class PersistentTemperatureService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = latestNotification
        // Stopped before the start arrived: enter and leave the foreground, then stop.
        if (notification == null) {
            requestedNotification?.let {
                ServiceCompat.startForeground(
                    this,
                    PersistentTemperatureController.NOTIFICATION_ID,
                    it,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            }
            stopSelf()
            return START_NOT_STICKY
        }
        ServiceCompat.startForeground(
            this,
            PersistentTemperatureController.NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        )
        running = true
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        private const val TAG = "PersistentTempService"

        @Volatile
        private var latestNotification: Notification? = null

        @Volatile
        private var requestedNotification: Notification? = null

        @Volatile
        private var running = false

        // Set by stop() and cleared by prepareForDisplay(), so an update arriving after a stop
        // doesn't bring the service back until the feature is enabled again.
        @Volatile
        private var stopped = false

        fun prepareForDisplay() {
            stopped = false
        }

        /**
         * Starts the service with the notification, or replaces the shown notification when it is
         * already running.
         */
        fun startOrUpdate(context: Context, notification: Notification) {
            if (stopped) {
                Log.d(TAG, "Stopped; ignoring notification update")
                return
            }
            latestNotification = notification
            requestedNotification = notification
            if (running) {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(PersistentTemperatureController.NOTIFICATION_ID, notification)
                return
            }
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, PersistentTemperatureService::class.java)
                )
            } catch (e: Exception) {
                // Android 12+ refuses foreground starts from the background; the notification is
                // then posted on its own.
                Log.w(TAG, "Could not start foreground service: ${e.message}")
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(PersistentTemperatureController.NOTIFICATION_ID, notification)
            }
        }

        fun stop(context: Context) {
            stopped = true
            latestNotification = null
            context.stopService(Intent(context, PersistentTemperatureService::class.java))
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(PersistentTemperatureController.NOTIFICATION_ID)
        }
    }
}
