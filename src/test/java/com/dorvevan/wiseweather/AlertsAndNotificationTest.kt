/*
 * Robolectric tests that drive the app's push-message handling, its critical alert sound preview
 * and its persistent temperature notification through the real app components, with AndroidHost
 * standing in for the device. All tests share one application and read what it posted through the
 * shadow NotificationManager. Push tests hand a built RemoteMessage straight to a freshly created
 * messaging service. Temperature tests first store what JS would (location, units, maybe a
 * reading), then call finishRunningWork before runServices, so queued work has run before the
 * services it started are created. Because PersistentTemperatureController keeps static state, the
 * @After step switches it off and runs services after every test.
 */
package com.dorvevan.wiseweather

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import webservices.LocalWebServices

@RunWith(RobolectricTestRunner::class)
class AlertsAndNotificationTest {

    /**
     * Each test gets a new empty folder; files under it, laid out as host folder then path, are
     * the web responses, and an empty folder leaves every request unanswered.
     */
    @get:Rule val web = TemporaryFolder()

    private val app = AndroidHost.application()
    /**
     * A getter, so each use asks the current application for its manager.
     */
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    /**
     * The shadow's list of notifications still shown; posting again under the same id replaces the
     * entry, which the single() checks below rely on.
     */
    private fun posted(): List<Notification> = shadowOf(notifications).allNotifications
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    private fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)

    @After
    fun turnOffTemperature() {
        // The service's state is static: leave it stopped and destroyed for the next test.
        PersistentTemperatureController.setEnabled(app, false)
        // Processes the stop that setEnabled queued, so the service is destroyed before the next
        // test.
        AndroidHost.runServices()
    }

    // ---- Push messages

    private fun inBackground() {
        // Marks the app's own process as cached, i.e. in the background; the critical path posts
        // only then, as the next test shows.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo().apply {
                processName = app.packageName
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }
        ))
    }

    /** Firebase delivers a message to the manifest's MESSAGING_EVENT service. */
    private fun receive(vararg data: Pair<String, String>) {
        // A new service instance per message, created as the system would before delivering.
        val service = Robolectric.buildService(WiseWeatherFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("wiseweather@fcm.example").setData(mapOf(*data)).build())
    }

    @Test
    fun criticalDataMessageInBackgroundPostsOnTheCriticalChannel() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Starts the alarm stream at 2, below max, so both the raise and the later restore can be
        // seen.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        // An install from channel version 2 still has that version's channel, without the siren.
        notifications.createNotificationChannel(NotificationChannel("critical_weather_alerts", "Alerts", NotificationManager.IMPORTANCE_HIGH))
        notifications.getNotificationChannel("critical_weather_alerts").setSound(null, null)
        app.getSharedPreferences("critical_alert_channel_prefs", 0).edit().putInt("channel_version", 2).commit()
        inBackground()
        receive("critical" to "true", "alertId" to "tor-1", "title" to "Tornado Warning", "body" to "Take shelter now")

        val alert = posted().single()
        assertEquals(CriticalAlertChannelManager.CHANNEL_ID, alert.channelId)
        assertEquals("Tornado Warning", alert.title())
        assertEquals("Take shelter now", alert.text())
        val channel = notifications.getNotificationChannel(CriticalAlertChannelManager.CHANNEL_ID)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(Uri.parse("android.resource://${app.packageName}/${R.raw.critical_siren}"), channel.sound)
        // savedIntent is what the PendingIntent would launch: MainActivity, carrying the alertId.
        val tap = shadowOf(alert.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("tor-1", tap.getStringExtra("alertId"))

        // The same alertId replaces the alert; without a title the fallback one shows.
        receive("critical" to "true", "alertId" to "tor-1", "body" to "Update")
        assertEquals("High Priority Weather Alert", posted().single().title())

        // Each alert raises the alarm stream to max for 8 s; after the second one it goes back to
        // the level it had before the first.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        // Advances device time by 8 s on the main looper, which runs the delayed restore.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS)
        // 2, not max: the second alert did not take the already raised level as the one to
        // restore.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun otherMessagesPostNothingOfOurs() {
        // Robolectric's process is in the foreground: a critical message posts nothing then.
        receive("critical" to "true", "title" to "Tornado Warning")
        inBackground()
        // "True" with a capital T is not read as critical, and the last message has no critical
        // key at all.
        receive("critical" to "True", "title" to "Forecast update")
        receive("title" to "Forecast update")
        assertEquals(0, posted().size)
    }

    // ---- Alert sound preview

    @Test
    fun previewPlaysTheSirenOnTheAlarmStreamAndStopReleasesIt() {
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        var player: MediaPlayer? = null
        // Catches the MediaPlayer the module creates, since the module exposes none.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        val module = AndroidHost.reactBridge().module<CriticalAlertSoundModule>()

        var played: Any? = null
        module.playCriticalAlertPreviewSound(AndroidHost.promise { played = it })
        // Runs what the module posted to the main thread before the player is checked.
        ShadowLooper.idleMainLooper()
        val siren = shadowOf(player)
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.critical_siren}")), siren.dataSource)
        assertEquals(AudioAttributes.USAGE_ALARM, siren.audioAttributes.usage)
        assertEquals(ShadowMediaPlayer.State.STARTED, siren.state)
        // 1500 ms comes from AndroidHost reading the WAV header; the promise reports it as 1500 /
        // 1000 = 1.5 seconds.
        assertEquals(1500, player!!.duration)
        assertEquals(mapOf("durationSeconds" to 1.5), (played as ReadableMap).toHashMap())
        // The alarm volume stays raised while the siren plays.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))

        var stopped: Any? = null
        module.stopCriticalAlertPreviewSound(AndroidHost.promise { stopped = it })
        ShadowLooper.idleMainLooper()
        assertEquals(true, stopped)
        // END is the state after release(), so stopping frees the player rather than only pausing
        // it.
        assertEquals(ShadowMediaPlayer.State.END, siren.state)
        // The volume goes back to 2 on stop, not after a delay.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    // ---- Persistent temperature notification

    /** What JS has stored: the default location, units and (optionally) a cached reading. */
    private fun stored(unit: String) {
        // The foreground notification needs this runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        WidgetDataModule.setWidgetData(app, "lastKnownDefaultLocation", """{"latitude":39.78,"longitude":-89.65,"name":"Springfield, IL"}""")
        WidgetDataModule.setWidgetData(app, "widgetUnitPreferences", """{"temperatureUnit":"$unit"}""")
        LocalWebServices.serve(web.root)
    }

    private fun temperatureNotification(): Notification =
        shadowOf(notifications).getNotification(PersistentTemperatureController.NOTIFICATION_ID)

    @Test
    fun enablingPostsTheServedTemperatureThroughTheService() {
        // 71.6 °F reaches the title as (71.6 − 32) × 5 / 9 = 22.0, so "22°C" under the Celsius
        // setting below.
        web.newFolder("forecast.weather.gov").resolve("MapClick.php").writeText(
            """{"currentobservation":{"Temp":"71.6","Weather":"Partly Cloudy","Relh":"40","Winds":"5"}}"""
        )
        stored(unit = "C")

        PersistentTemperatureController.setEnabled(app, true)
        // Work first, so the fetch has run; then runServices creates the foreground service and
        // sends it its start.
        AndroidHost.finishRunningWork()
        AndroidHost.runServices()

        assertEquals(listOf("forecast.weather.gov/MapClick.php?lat=39.78&lon=-89.65&FcstType=json"), LocalWebServices.requests)
        val shown = temperatureNotification()
        assertEquals("22°C", shown.title())
        assertEquals("Partly Cloudy \u2022 Springfield, IL", shown.text())
        // Foreground-service and ongoing flags: the user can't swipe it away while it runs.
        assertTrue(shown.flags and Notification.FLAG_FOREGROUND_SERVICE != 0)
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // A fresh cached reading answers the next refresh without a request.
        PersistentTemperatureController.triggerImmediateRefresh(app, "test")
        AndroidHost.finishRunningWork()
        assertEquals(1, LocalWebServices.requests.size)
    }

    @Test
    fun thirdFailureInARowShowsTemperatureUnavailable() {
        stored(unit = "F")
        // A reading from 3 h ago: too old to stand for a failed fetch, young enough to stay shown.
        val threeHoursAgo = System.currentTimeMillis() - 3 * 60 * 60 * 1000L
        WidgetDataModule.setWidgetData(app, "persistentTemperatureReading",
            """{"temperatureF":64,"condition":"Rain","locationName":"Springfield, IL","latitude":39.78,"longitude":-89.65,"updatedAtEpochMs":$threeHoursAgo}""")

        PersistentTemperatureController.setEnabled(app, true)
        AndroidHost.finishRunningWork()
        AndroidHost.runServices()
        assertEquals("64°F", temperatureNotification().title())
        // force makes each refresh fetch even though a reading is cached; with the folder empty
        // every fetch fails.
        PersistentTemperatureController.triggerImmediateRefresh(app, "test", force = true)
        AndroidHost.finishRunningWork()
        // After two failures in a row the old reading still shows.
        assertEquals("64°F", temperatureNotification().title())
        PersistentTemperatureController.triggerImmediateRefresh(app, "test", force = true)
        AndroidHost.finishRunningWork()
        // The third failure in a row replaces the reading with the unavailable text.
        assertEquals("Temperature unavailable", temperatureNotification().title())
        // Three times NWS MapClick then Open-Meteo, all unanswered.
        assertEquals(6, LocalWebServices.requests.size)

        // Turning it off takes the notification and the service away.
        PersistentTemperatureController.setEnabled(app, false)
        AndroidHost.runServices()
        // Once the service is destroyed, no notification on the temperature channel may remain
        // shown.
        assertNotEquals(true, posted().any { it.channelId == "persistent_temperature_status_v2" })
    }
}
