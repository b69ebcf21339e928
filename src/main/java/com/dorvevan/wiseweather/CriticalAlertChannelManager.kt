package com.dorvevan.wiseweather

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

/**
 * Owns the HIGH-importance notification channel used for genuine severe weather
 * warnings (tornado warnings, severe thunderstorm warnings, flash flood
 * warnings).
 *
 * Plays through the alarm stream and bypasses DND, using the bundled siren at
 * res/raw/critical_siren.wav when it is present.
 *
 * IMPORTANT: NotificationChannel property mutations after creation are not
 * applied if the channel id already exists, and a deleted channel comes back
 * with its old settings when its id is created again. The id therefore carries
 * CHANNEL_VERSION: bump it whenever name, description, importance, sound, or
 * vibration changes so existing installs upgrade cleanly.
 */
object CriticalAlertChannelManager {
    private const val CHANNEL_VERSION = 3
    const val CHANNEL_ID = "critical_weather_alerts_v$CHANNEL_VERSION"
    // The id of every version before 3, and the start of each versioned id.
    private const val LEGACY_CHANNEL_ID = "critical_weather_alerts"

    private const val CHANNEL_NAME = "High Priority Weather Alerts"
    private const val CHANNEL_DESCRIPTION =
        "Tornado warnings, severe thunderstorm warnings, flash flood warnings, " +
        "and other life-threatening weather. Plays loudly through the alarm " +
        "stream so it bypasses silent mode, Do Not Disturb, and zero " +
        "notification volume."

    private const val PREFS_NAME = "critical_alert_channel_prefs"
    private const val PREF_CHANNEL_VERSION = "channel_version"
    private const val SOUND_RESOURCE_NAME = "critical_siren"
    private const val TAG = "CriticalAlertChannel"

    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26 (O), so older releases need no setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        try {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    ?: return
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Defaults to 0 when nothing is stored, so a channel this code never recorded counts
            // as out of date.
            val storedVersion = prefs.getInt(PREF_CHANNEL_VERSION, 0)

            val existing = notificationManager.getNotificationChannel(CHANNEL_ID)
            // Fast path: the channel exists and was built with the current CHANNEL_VERSION.
            if (existing != null && storedVersion == CHANNEL_VERSION) {
                return
            }

            // The channels of earlier versions are removed; the new settings take the new id.
            notificationManager.notificationChannels
                .filter { it.id.startsWith(LEGACY_CHANNEL_ID) && it.id != CHANNEL_ID }
                .forEach { notificationManager.deleteNotificationChannel(it.id) }

            val resourceId = context.resources.getIdentifier(
                SOUND_RESOURCE_NAME,
                "raw",
                context.packageName
            )
            // getIdentifier returns 0 when the resource is absent. No sound is then set, and the
            // channel keeps the default.
            if (resourceId == 0) {
                Log.w(TAG, "critical_siren.wav missing from res/raw; channel will use default sound")
            }

            val soundUri =
                if (resourceId != 0) Uri.parse("android.resource://${context.packageName}/$resourceId") else null

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_DESCRIPTION
                if (soundUri != null) {
                    setSound(soundUri, audioAttributes)
                }
                enableVibration(true)
                // Starts at once, then three 400 ms buzzes separated by 200 ms pauses.
                vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 400)
                setBypassDnd(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(false)
            }

            notificationManager.createNotificationChannel(channel)
            // The version is stored only after creation succeeds, so a failed attempt is retried
            // on the next call.
            prefs.edit().putInt(PREF_CHANNEL_VERSION, CHANNEL_VERSION).apply()
            Log.i(TAG, "Created $CHANNEL_ID channel (version $CHANNEL_VERSION)")
        } catch (error: Throwable) {
            Log.e(TAG, "Failed to ensure critical alert channel", error)
        }
    }
}
