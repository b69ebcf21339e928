package com.dorvevan.wiseweather

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsFromTheManifestWithTheCriticalAlertChannel() {
        val app = AndroidHost.application()
        assertTrue(app is MainApplication)
        val channel = app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(CriticalAlertChannelManager.CHANNEL_ID)
        assertNotNull(channel)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }

    @Test
    fun packageListYieldsTheEightNativeModulesUnderTheirJsNames() {
        val bridge = AndroidHost.reactBridge()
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
     * on a desktop JVM, so onResume and Back are not reached here.
     */
    @Test
    fun mainActivityRegistersTheSplashAndAsksForComponentMain() {
        AndroidHost.application()
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = controller.get()
        val delegate = ReactActivity::class.java.getDeclaredMethod("getReactActivityDelegate")
            .apply { isAccessible = true }.invoke(activity) as ReactActivityDelegate
        assertEquals("main", delegate.mainComponentName)

        val error = runCatching { controller.create() }.exceptionOrNull()
        assertTrue(generateSequence(error) { it.cause }.any { "hermes" in it.message.orEmpty() })
        assertEquals(R.style.Theme_App_SplashScreen, activity.themeResId)
    }
}
