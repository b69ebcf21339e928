package com.dorvevan.wiseweather

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
