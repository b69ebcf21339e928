/*
 * Asserts three start-up facts that AppStart only prints. The manifest's application class creates
 * the critical alert channel at high importance. The React package list yields exactly eight
 * native modules under their JS names. MainActivity names its component and sets the splash theme,
 * and on resume it reposts the cached temperature notification.
 */
package com.dorvevan.wiseweather

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsFromTheManifestWithTheCriticalAlertChannel() {
        val app = AndroidHost.application()
        // The manifest must name MainApplication, and the channel must already exist once the
        // application is up.
        assertTrue(app is MainApplication)
        val channel = app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(CriticalAlertChannelManager.CHANNEL_ID)
        assertNotNull(channel)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }

    @Test
    fun packageListYieldsTheEightNativeModulesUnderTheirJsNames() {
        val bridge = AndroidHost.reactBridge()
        // Compared as a set, so order doesn't matter but a missing, extra or renamed module fails;
        // the UI manager is excluded as in AppStart.
        assertEquals(
            setOf(
                "WidgetDataManager", "MRMSRadarModule", "Level2RadarModule", "LightningModule",
                "DistanceMeasureModule", "MapDrawModule", "MapCameraSyncModule", "CriticalAlertSoundModule"
            ),
            (bridge.modules - bridge.uiManager).map { it.name }.toSet()
        )
    }

    /**
     * MainActivity's own part: React Native's delegate asks for component "main", and onCreate
     * puts the splash on first; then React Native loads its JS engine (Hermes), which can't load
     * on a desktop JVM. Resuming the activity re-shows the cached temperature reading.
     */
    @Test
    fun mainActivityRegistersTheSplashAndReassertsTheTemperatureOnResume() {
        val app = AndroidHost.application()
        // The notification is enabled with a cached reading, posted and then cancelled. The
        // assertion after resume can therefore pass only if resuming posts it again.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        WidgetDataModule.setWidgetData(app, "persistentTemperatureReading",
            """{"temperatureF":31,"condition":"Light Snow","locationName":"Bozeman, MT","latitude":45.68,"longitude":-111.04,"updatedAtEpochMs":${System.currentTimeMillis()}}""")
        PersistentTemperatureController.setEnabled(app, true)
        AndroidHost.finishRunningWork()
        AndroidHost.runServices()
        val notifications = app.getSystemService(NotificationManager::class.java)
        notifications.cancel(PersistentTemperatureController.NOTIFICATION_ID)

        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = controller.get()
        // getReactActivityDelegate is not public, so it is read by reflection.
        val delegate = ReactActivity::class.java.getDeclaredMethod("getReactActivityDelegate")
            .apply { isAccessible = true }.invoke(activity) as ReactActivityDelegate
        assertEquals("main", delegate.mainComponentName)

        // create is expected to throw. The next line walks the cause chain for a message
        // containing "hermes", so a failure from any other cause fails the test.
        val error = runCatching { controller.create() }.exceptionOrNull()
        assertTrue(generateSequence(error) { it.cause }.any { "hermes" in it.message.orEmpty() })
        // Checked after the failed create, showing the splash theme was set before the JS engine
        // was loaded.
        assertEquals(R.style.Theme_App_SplashScreen, activity.themeResId)

        // Start and resume still run after create failed, and runServices lets the reposted
        // notification appear.
        controller.start().resume()
        AndroidHost.runServices()
        val shown = shadowOf(notifications).getNotification(PersistentTemperatureController.NOTIFICATION_ID)
        // The temperatureF of 31 becomes the title; the text joins condition and location name
        // with a bullet.
        assertEquals("31°F", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Light Snow \u2022 Bozeman, MT", shown.extras.getString(Notification.EXTRA_TEXT))
        // Disabled again so the notification doesn't carry into other tests.
        PersistentTemperatureController.setEnabled(app, false)
    }
}
