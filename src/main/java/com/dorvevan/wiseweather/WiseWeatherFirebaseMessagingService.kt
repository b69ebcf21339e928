/*
 * Receives push messages and sends any message whose data field "critical" is not exactly "true"
 * to the parent service unchanged. Critical messages are dropped while the app's own process is in
 * the foreground. Otherwise the service posts its own notification on the critical channel, raises
 * the alarm stream to maximum, and schedules a restore of the earlier level after
 * CRITICAL_ALERT_DURATION_MS. The saved volume and a generation counter live in the companion
 * object under VOLUME_LOCK. When alerts overlap, only the last scheduled restore runs, and it puts
 * back the level saved before the first alert. If native handling throws, the message goes to the
 * parent service instead.
 */
package com.dorvevan.wiseweather

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService

/**
 * Wraps react-native-firebase's default FirebaseMessagingService so we can handle critical alerts in native code.
 *
 * Behavior:
 * - For critical payloads, we force-play attention sound by temporarily setting ALARM stream to max.
 * - For critical alerts while app is in foreground: do nothing.
 * - For critical alerts while app is backgrounded/terminated: post our own user-facing notification.
 * - For all non-critical messages, delegate to default RNFirebase service behavior.
 */
class WiseWeatherFirebaseMessagingService : ReactNativeFirebaseMessagingService() {

    /**
     * Tied to the main looper, so delayed volume restores run on the main thread whichever thread
     * delivered the message.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data

        // Only the exact string "true" counts as critical, so a missing key, "TRUE" or "1" all
        // take the parent's path.
        if (data["critical"] != "true") {
            super.onMessageReceived(remoteMessage)
            return
        }

        // Foreground: no native notification is posted.
        if (isAppInForeground()) {
            return
        }

        try {
            handleCriticalMessage(remoteMessage)
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to handle critical message", t)
            // Best-effort fallback to default behavior.
            super.onMessageReceived(remoteMessage)
        }
    }

    private fun isAppInForeground(): Boolean {
        return try {
            // A missing service, a null process list or any exception all count as background, so
            // a critical alert is posted rather than dropped.
            val am = applicationContext.getSystemService(ACTIVITY_SERVICE) as? ActivityManager
                ?: return false
            val processes = am.runningAppProcesses ?: return false
            val packageName = applicationContext.packageName
            // Only the process named exactly after the package is matched, so a process with a
            // suffixed name does not make the app count as foreground.
            processes.any { proc ->
                proc.processName == packageName &&
                    proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        } catch (_: Throwable) {
            false
        }
    }

    private fun handleCriticalMessage(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data

        // If present, prefer explicit title/body.
        val title = data["title"]
            ?: remoteMessage.notification?.title
            ?: "High Priority Weather Alert"
        val body = data["body"]
            ?: remoteMessage.notification?.body
            ?: ""

        // The channel must exist before notify() uses CHANNEL_ID, because Android 8 and later do
        // not show notifications posted to an unknown channel.
        CriticalAlertChannelManager.ensureChannel(applicationContext)

        // Null means the volume was not touched: the audio service was missing, the max level was
        // zero, or the call failed. In that case no restore is scheduled below.
        val restoreVolume = forceAlarmVolumeToMax()

        // The same id is the notification id and the PendingIntent request code. Distinct alerts
        // therefore keep separate intents, whose extras FLAG_UPDATE_CURRENT would otherwise
        // overwrite. A repeated alertId replaces the earlier notification.
        val notificationId = generateNotificationId(remoteMessage)
        val contentIntent = buildContentIntent(data, requestCode = notificationId)

        val builder = NotificationCompat.Builder(applicationContext, CriticalAlertChannelManager.CHANNEL_ID)
            .setSmallIcon(getNotificationIconResId())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            // No default sound, vibration or lights.
            .setDefaults(0)

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent)
        }

        val accentColor = getNotificationAccentColor()
        if (accentColor != null) {
            builder.setColor(accentColor)
        }

        try {
            val nm = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(notificationId, builder.build())
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to post critical notification", t)
        }

        // Restore the previous alarm volume after a delay.
        if (restoreVolume != null) {
            // Each alert takes a new generation, and a restore runs only if no later alert has
            // taken one since. For example, alert A at 0s gets generation 1 and alert B at 5s gets
            // 2. A's restore at 8s sees 1≠2 and skips. B's restore at 13s runs, restores the saved
            // level and clears savedAlarmVolume.
            val generation = synchronized(VOLUME_LOCK) { ++restoreGeneration }
            mainHandler.postDelayed({
                val latest = synchronized(VOLUME_LOCK) {
                    (generation == restoreGeneration).also { if (it) savedAlarmVolume = null }
                }
                if (latest) restoreAlarmVolume(restoreVolume)
            }, CRITICAL_ALERT_DURATION_MS)
        }
    }

    private fun forceAlarmVolumeToMax(): Int? {
        return try {
            val audio = applicationContext.getSystemService(AUDIO_SERVICE) as? AudioManager
                ?: return null

            val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            if (max <= 0) return null

            val current = audio.getStreamVolume(AudioManager.STREAM_ALARM)
            // While an earlier alert's restore is still pending, keep the level saved before it.
            val original = synchronized(VOLUME_LOCK) {
                // The first alert saves the current level, and later alerts reuse that saved value
                // until a restore clears it. For example, with the user at 3 and max 7, alert A
                // saves 3 and sets 7. Alert B then reads 7 but still returns 3.
                savedAlarmVolume ?: current.also { savedAlarmVolume = it }
            }
            // Flags of 0 change the level without showing the system volume UI.
            if (current < max) {
                audio.setStreamVolume(AudioManager.STREAM_ALARM, max, 0)
            }
            original
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to force alarm volume to max", t)
            null
        }
    }

    private fun restoreAlarmVolume(previous: Int) {
        try {
            val audio = applicationContext.getSystemService(AUDIO_SERVICE) as? AudioManager ?: return
            audio.setStreamVolume(AudioManager.STREAM_ALARM, previous, 0)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to restore alarm volume", t)
        }
    }

    private fun buildContentIntent(data: Map<String, String>, requestCode: Int): PendingIntent? {
        return try {
            val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return null
            // CLEAR_TOP with SINGLE_TOP reuses an existing launcher activity instance, which then
            // receives the extras as a new intent, instead of stacking another copy.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Pass the message payload along as extras.
            data.forEach { (k, v) -> intent.putExtra(k, v) }
            // FLAG_IMMUTABLE satisfies Android 12's requirement that every PendingIntent declare
            // mutability.
            PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to build content intent", t)
            null
        }
    }

    private fun getNotificationIconResId(): Int {
        // Prefer the standard notification icon override key, then fall back to app icon.
        return try {
            val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val meta = appInfo.metaData

            val candidateKeys = listOf(
                "com.google.firebase.messaging.default_notification_icon",
                // From expo-notifications
                "expo.modules.notifications.default_notification_icon",
            )

            // getInt returns the default 0 for an absent key, so the first non-zero resource id
            // wins, and the Firebase key takes precedence over the Expo one.
            for (key in candidateKeys) {
                val resId = meta?.getInt(key, 0) ?: 0
                if (resId != 0) return resId
            }

            return applicationInfo.icon
        } catch (_: Throwable) {
            return applicationInfo.icon
        }
    }

    private fun getNotificationAccentColor(): Int? {
        return try {
            val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val meta = appInfo.metaData

            val candidateKeys = listOf(
                "com.google.firebase.messaging.default_notification_color",
                // From expo-notifications
                "expo.modules.notifications.default_notification_color",
            )

            for (key in candidateKeys) {
                val resId = meta?.getInt(key, 0) ?: 0
                if (resId != 0) {
                    // The metadata value is read as a color resource id and resolved against the
                    // current theme. Any failure yields null, and no accent color is set.
                    return resources.getColor(resId, theme)
                }
            }

            null
        } catch (_: Throwable) {
            null
        }
    }

    private fun generateNotificationId(remoteMessage: RemoteMessage): Int {
        // The id comes from the first available of alertId, the message id, "sent", or the current
        // time. Messages that share an alertId therefore map to the same notification.
        val token = remoteMessage.data["alertId"]
            ?: remoteMessage.messageId
            ?: remoteMessage.data["sent"]
            ?: System.currentTimeMillis().toString()

        // The hash may be negative, which notify() accepts. Different tokens can collide and
        // replace each other's notification.
        return token.hashCode()
    }

    companion object {
        private const val TAG = "WWFirebaseMsgSvc"
        private const val CRITICAL_FLAG = "critical"

        // How long the alarm stream stays at max volume before it is restored.
        private const val CRITICAL_ALERT_DURATION_MS = 8_000L

        private val VOLUME_LOCK = Any()
        private var savedAlarmVolume: Int? = null
        /**
         * savedAlarmVolume stays non-null from the first volume raise until the winning restore
         * clears it.
         */
        private var restoreGeneration = 0
    }
}
