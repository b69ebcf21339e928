package com.dorvevan.wiseweather

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetReceiver
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetRepository
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetSnapshot
import androidx.work.WorkManager
import com.facebook.react.bridge.BridgeReactContext
import kotlinx.coroutines.runBlocking
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import webservices.LocalWebServices

/**
 * RadarWidget on the widget host through RadarWidgetReceiver: the snapshot and PNG that
 * RadarWidgetRenderer makes from the CARTO tiles and NOAA WMS layer served by the stand-in
 * (src/test/resources/webservices), the receiver's broadcasts, the tap and the location rules.
 */
@RunWith(RobolectricTestRunner::class)
class RadarWidgetTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = AndroidHost.application()
    private val served = File("src/test/resources/webservices")
    private val radarTime = Instant.parse("2025-06-01T17:54:00Z").toEpochMilli()
    private val toronto = RadarWidgetRepository.Config("Toronto, ON", 43.70011, -79.4163, isCurrent = false)

    private fun refresh() {
        AndroidHost.deliver(RadarWidgetReceiver(), Intent(RadarWidgetReceiver.ACTION_REFRESH))
        AndroidHost.runQueued()
    }

    private fun timeLabel(epochMs: Long) = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epochMs))

    /** Placed before anything is served: the render has no radar layer, so no snapshot is made. */
    private fun placeOffline(): Int {
        LocalWebServices.serve(folder.newFolder("nothing"))
        val id = AndroidHost.placeWidget(RadarWidgetReceiver(), 110, 110)
        assertNull(RadarWidgetRepository.loadSnapshot(app, id))
        assertEquals(listOf("Loading radar\u2026"), AndroidHost.widgetTexts(id))
        return id
    }

    @Test
    fun rendersServedTilesAndRadarThenResizesOpensAndDeletes() {
        val id = placeOffline()
        // A refresh that makes no snapshot queues a forced retry a minute later, behind itself.
        WidgetDataModule.refreshRadarWidgets(app)
        AndroidHost.finishRunningWork()
        val retries = WorkManager.getInstance(app).getWorkInfosForUniqueWork("radar_widget_refresh_$id").get()
        assertTrue(retries.any { !it.state.isFinished && it.initialDelayMillis == 60_000L })
        RadarWidgetRepository.saveConfig(app, id, toronto)
        LocalWebServices.serve(served)
        refresh()

        val snapshot = RadarWidgetRepository.loadSnapshot(app, id)!!
        assertEquals("Toronto", snapshot.locationName)
        assertEquals(radarTime, snapshot.radarTimeEpochMs)
        assertEquals(43.70011, snapshot.centerLatitude, 0.0)
        assertFalse(snapshot.isOffline)
        val png = File(snapshot.imagePath)
        val image = BitmapFactory.decodeFile(png.path)
        assertEquals(110 to 110, image.width to image.height)
        // The pin at the centre; away from it the served base tile (#D6DACD), the WMS radar
        // (#00C83C, alpha 160) and the label tile (#3C4043, alpha 96) drawn over each other.
        assertEquals(Color.rgb(0, 122, 255), image.getPixel(55, 55))
        listOf(image.getPixel(5, 5), image.getPixel(100, 100)).forEach { drawn ->
            listOf(73 to Color.red(drawn), 152 to Color.green(drawn), 96 to Color.blue(drawn))
                .forEach { (blended, channel) -> assertEquals(blended.toFloat(), channel.toFloat(), 2f) }
        }
        // The labels come from the second CARTO host; the WMS image was asked for the latest time.
        assertTrue("b.basemaps.cartocdn.com/light_only_labels/5/8/11@2x.png" in LocalWebServices.requests)
        assertTrue(LocalWebServices.requests.any { "request=GetMap" in it && it.endsWith("&time=2025-06-01T17:54:00Z") })
        assertEquals(listOf(timeLabel(radarTime)), AndroidHost.widgetTexts(id))

        // A resize renders again at the new size.
        val wide = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
        }
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, wide)
        AndroidHost.deliver(
            RadarWidgetReceiver(),
            Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, wide)
        )
        AndroidHost.runQueued()
        val resized = RadarWidgetRepository.loadSnapshot(app, id)!!
        BitmapFactory.decodeFile(resized.imagePath).let { assertEquals(250 to 110, it.width to it.height) }
        assertFalse(png.exists())

        // The tap opens the app's radar screen at the widget's center.
        // The tap lands on the clickable box that fills the widget.
        (AndroidHost.widgetView(id) as ViewGroup).getChildAt(0).performClick()
        AndroidHost.runQueued(2)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        val link = opened.data!!
        assertEquals("everythingwx:///radar", link.toString().substringBefore('?'))
        assertEquals("43.700110", link.getQueryParameter("targetLat"))
        assertEquals("-79.416300", link.getQueryParameter("targetLng"))
        assertEquals("7.5", link.getQueryParameter("targetZoom"))
        assertEquals("radarWidget", link.getQueryParameter("targetSource"))

        AndroidHost.deliver(
            RadarWidgetReceiver(),
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        )
        assertNull(RadarWidgetRepository.loadSnapshot(app, id))
        assertNull(RadarWidgetRepository.loadConfig(app, id))
        assertFalse(File(resized.imagePath).exists())
    }

    @Test
    fun radarLayerFailureKeepsTheLastGoodImage() {
        val id = placeOffline()
        RadarWidgetRepository.saveConfig(app, id, toronto)
        LocalWebServices.serve(served)
        refresh()
        val good = RadarWidgetRepository.loadSnapshot(app, id)!!

        // The same services without the WMS image: tiles and capabilities answer, GetMap is a 404.
        val noRadar = folder.newFolder("noRadar")
        served.copyRecursively(noRadar)
        File(noRadar, "opengeo.ncep.noaa.gov/geoserver/ows").delete()
        LocalWebServices.serve(noRadar)
        refresh()

        assertTrue(LocalWebServices.requests.any { "request=GetMap" in it })
        // A base map without radar is not stored: the last good snapshot and its image stay, shown
        // as before. (Nothing in RadarWidgetRepository stores isOffline = true, so no badge shows.)
        assertEquals(good, RadarWidgetRepository.loadSnapshot(app, id))
        assertTrue(File(good.imagePath).exists())
        assertEquals(listOf(timeLabel(radarTime)), AndroidHost.widgetTexts(id))
    }

    @Test
    fun locationOrder() {
        LocalWebServices.serve(served)
        val js = WidgetDataModule(BridgeReactContext(app))
        val id = 900
        fun rendered(): RadarWidgetSnapshot = runBlocking { RadarWidgetRepository.refreshSnapshot(app, id, force = true)!! }
        fun place(name: String, lat: Double, lon: Double, ageSeconds: Long = 0) =
            """{"name":"$name","latitude":$lat,"longitude":$lon,"timestamp":${Instant.now().epochSecond - ageSeconds}}"""

        // Nothing known: the fixed fallback.
        rendered().let {
            assertEquals("Cleveland", it.locationName)
            assertEquals(41.4993 to -81.6944, it.centerLatitude to it.centerLongitude)
        }
        // A default location without coordinates is no location either.
        js.setItem("lastKnownDefaultLocation", """{"name":"Columbus, OH"}""")
        assertEquals("Cleveland", rendered().locationName)
        js.setItem("lastKnownDefaultLocation", place("Columbus, OH", 39.9612, -82.9988))
        assertEquals("Columbus", rendered().locationName)
        // A recent current location (no fresh fix without permission) comes before the default...
        js.setItem("lastKnownCurrentLocation", place("Akron, OH", 41.0814, -81.519))
        assertEquals("Akron", rendered().locationName)
        // ...unless the app has current location off...
        js.setItem("appUseCurrentLocation", "false")
        assertEquals("Columbus", rendered().locationName)
        // ...or it is older than 30 minutes.
        js.setItem("appUseCurrentLocation", "true")
        js.setItem("lastKnownCurrentLocation", place("Akron, OH", 41.0814, -81.519, ageSeconds = 1900))
        assertEquals("Columbus", rendered().locationName)
        // A chosen (not current) location with usable coordinates wins over all of them; (0, 0) is
        // no location.
        RadarWidgetRepository.saveConfig(app, id, toronto)
        assertEquals("Toronto", rendered().locationName)
        RadarWidgetRepository.saveConfig(app, id, toronto.copy(latitude = 0.0, longitude = 0.0))
        assertEquals("Columbus", rendered().locationName)
    }
}
