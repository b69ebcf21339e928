/*
 * Plays the siren on request from JS, and puts the alarm volume back when playback ends, fails or
 * is stopped. Both React methods post their work to the main looper, so every access to the player
 * field and the saved volume happens there, one block at a time. A play call releases any earlier
 * player, prepares a new one synchronously, raises the alarm stream to its maximum, starts
 * playback and resolves with the clip length. The completion listener, the error listener and the
 * stop call each release the player and restore the saved volume.
 */
package com.dorvevan.wiseweather

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Plays the bundled critical_siren.wav from inside the running app through the
 * alarm stream, temporarily raising the alarm volume to its maximum, so the JS
 * layer can offer a preview of the critical alert siren.
 */
class CriticalAlertSoundModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Only the preview that is playing now; null when idle. The listeners compare against it so
     * that a callback from an older player cannot clear a newer one.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Non-null only while a raised volume still needs restoring. Because it is written only when
     * null, back-to-back previews keep the user's first level instead of saving the maximum.
     */
    private var savedAlarmVolume: Int? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun getName(): String = "CriticalAlertSoundModule"

    @ReactMethod
    fun playCriticalAlertPreviewSound(promise: Promise) {
        // The promise is settled inside the posted block, so JS learns the result only after
        // playback has started or failed.
        mainHandler.post {
            try {
                // Volume is not restored here, so the saved original survives into the next raise.
                releasePlayerLocked()

                val resourceId = reactContext.resources.getIdentifier(
                    SOUND_RESOURCE_NAME,
                    "raw",
                    reactContext.packageName
                )
                // A result of 0 means the resource is not present; this rejects before the volume
                // is touched.
                if (resourceId == 0) {
                    promise.reject(
                        "critical_alert_sound_missing",
                        "critical_siren.wav is missing from res/raw."
                    )
                    return@post
                }

                val soundUri = Uri.parse(
                    "android.resource://${reactContext.packageName}/$resourceId"
                )

                val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

                val player = MediaPlayer().apply {
                    setAudioAttributes(attributes)
                    setDataSource(reactContext, soundUri)
                    isLooping = false
                    setOnCompletionListener { completedPlayer ->
                        try {
                            completedPlayer.release()
                        } catch (ignore: Throwable) {
                        }
                        // The identity check stops a stale player's callback from restoring the
                        // volume under a newer preview.
                        if (mediaPlayer === completedPlayer) {
                            mediaPlayer = null
                            restoreAlarmVolumeLocked()
                        }
                    }
                    setOnErrorListener { failedPlayer, what, extra ->
                        Log.w(TAG, "MediaPlayer error what=$what extra=$extra")
                        try {
                            failedPlayer.release()
                        } catch (ignore: Throwable) {
                        }
                        if (mediaPlayer === failedPlayer) {
                            mediaPlayer = null
                            restoreAlarmVolumeLocked()
                        }
                        // Returning true marks the error as handled, so the completion listener is
                        // not called as well.
                        true
                    }
                    // This prepares synchronously; a bad source throws to the catch before any
                    // volume change.
                    prepare()
                }

                // Raising the volume only after prepare means early failures leave the volume
                // alone; if start throws, the catch restores it.
                forceAlarmVolumeToMaxLocked()
                player.setVolume(1.0f, 1.0f)
                player.start()

                mediaPlayer = player

                // The player reports the length in milliseconds and returns a negative value when
                // unknown, so it is clamped to 0, for example 4500 ms gives 4.5.
                val durationSeconds = (player.duration.coerceAtLeast(0)) / 1000.0
                val payload = Arguments.createMap().apply {
                    putDouble("durationSeconds", durationSeconds)
                }
                promise.resolve(payload)
            } catch (error: Throwable) {
                Log.e(TAG, "Failed to play critical alert preview", error)
                // This is a no-op when the volume was never saved.
                restoreAlarmVolumeLocked()
                promise.reject(
                    "critical_alert_sound_play_failed",
                    error.message,
                    error
                )
            }
        }
    }

    @ReactMethod
    fun stopCriticalAlertPreviewSound(promise: Promise) {
        mainHandler.post {
            try {
                // Both helpers return early when idle, so stopping with nothing playing still
                // resolves true.
                releasePlayerLocked()
                restoreAlarmVolumeLocked()
                promise.resolve(true)
            } catch (error: Throwable) {
                promise.reject(
                    "critical_alert_sound_stop_failed",
                    error.message,
                    error
                )
            }
        }
    }

    private fun releasePlayerLocked() {
        val player = mediaPlayer ?: return
        // The field is cleared first, so a listener firing during release no longer sees this
        // player as current.
        mediaPlayer = null
        try {
            if (player.isPlaying) {
                player.stop()
            }
        } catch (ignore: Throwable) {
        }
        try {
            player.release()
        } catch (ignore: Throwable) {
        }
    }

    private fun forceAlarmVolumeToMaxLocked() {
        try {
            val audioManager =
                reactContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    ?: return
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // Returning before saving leaves nothing to restore later.
            if (maxVolume <= 0) return
            if (savedAlarmVolume == null) {
                savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
            }
            // Flags of 0 change the level without showing volume UI or playing a feedback sound.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0)
        } catch (error: Throwable) {
            Log.w(TAG, "Failed to force alarm volume to max", error)
        }
    }

    private fun restoreAlarmVolumeLocked() {
        val saved = savedAlarmVolume ?: return
        // The saved value is cleared before the restore, so it is applied at most once even if
        // AudioManager is unavailable.
        savedAlarmVolume = null
        try {
            val audioManager =
                reactContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    ?: return
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, saved, 0)
        } catch (error: Throwable) {
            Log.w(TAG, "Failed to restore alarm volume", error)
        }
    }

    companion object {
        private const val SOUND_RESOURCE_NAME = "critical_siren"
        private const val TAG = "CriticalAlertSound"
    }
}
