/*
 * Places each v2 widget through its receiver on the Robolectric host, then stores a config and
 * snapshot, as JS does through the module's setItem or as the configuration screen does through
 * AdaptiveWeatherRepository. It then triggers a draw through an updater call, a broadcast, a
 * worker or a tap, and compares the texts the host shows. Each test serves its own temporary
 * folder, and serveOpenMeteo adds the one endpoint that answers. The fixed kinds run unique work
 * named "<kind>_refresh_<id>_0", and awaitWork drives the looper until that work finishes, so
 * assertions follow the worker's drawing. Stored snapshots show 72° Partly Cloudy with SW 9 mph,
 * while fetched data shows 64° Overcast with W 12 mph, which tells the two sources apart in every
 * assertion.
 */
package com.dorvevan.wiseweather

import android.content.BroadcastReceiver
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherRepository
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherTier
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherWidgetConfig
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherRefreshWorker
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidgetUpdater
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherRefreshWorker
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidgetUpdater
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherRefreshWorker
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.WeatherGlanceStorageKind
import com.dorvevan.wiseweather.widgets.v2.resolveAdaptiveWeatherTier
import com.facebook.react.bridge.BridgeReactContext
import com.google.gson.Gson
import java.time.Instant
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import webservices.LocalWebServices

/**
 * The v2 widgets (Adaptive, FixedSquare, FixedStrip, FixedMediumHourly) on the widget host through
 * their receivers. JS stores the adaptive widget's config and snapshot with
 * WidgetDataManager.setItem; the configuration screen stores the fixed kinds' through
 * AdaptiveWeatherRepository. Refreshes fetch from a local Open-Meteo answer (NWS answers 404).
 */
@RunWith(RobolectricTestRunner::class)
class V2WidgetsTest {
    @get:Rule
    val web = TemporaryFolder()

    private val app = AndroidHost.application()
    private val js = WidgetDataModule(BridgeReactContext(app))

    /** Every web request goes to the test's own folder (404 for what it doesn't hold). */
    @Before
    fun serveWeb() = LocalWebServices.serve(web.root)

    /**
     * lastUpdate is the current instant, so the snapshot is fresh on each run. One daily and one
     * hourly entry give the medium widget a single forecast column in either mode.
     */
    private fun weatherJson() = """{"lastUpdate":"${Instant.now()}",
        "location":{"name":"Portsmouth, NH","latitude":43.07,"longitude":-70.76},"isDaytime":true,
        "current":{"temperature":72,"temperatureC":22,"feelsLike":70,"condition":"Partly Cloudy",
          "icon":"partly-cloudy","humidity":50,"windSpeed":9,"windDirection":"SW"},
        "displayTemps":{"high":78,"low":60,"highLabel":"High","lowLabel":"Low"},
        "forecast":[{"date":"2026-06-02","dayOfWeek":"Tue","high":78,"low":60,"condition":"Sunny",
          "icon":"clear-day","precipChance":10}],
        "hourly":[{"time":"2026-06-02T17:00:00Z","hourLabel":"1pm","temperature":74,"condition":"Sunny",
          "icon":"clear-day","precipChance":5,"windSpeed":8,"windDirection":"SW"}]}"""

    /**
     * A chosen (not current) Portsmouth location; only the forecast type changes between callers.
     */
    private fun config(forecastType: String = "hourly") =
        AdaptiveWeatherWidgetConfig("portsmouth", "Portsmouth, NH", 43.07, -70.76, false, forecastType = forecastType)

    /** What the configuration screen saves for a fixed-kind widget (config, then its first snapshot). */
    private fun configure(id: Int, kind: WeatherGlanceStorageKind, forecastType: String = "hourly", withSnapshot: Boolean = true) {
        // The config is saved before the snapshot, and saveSnapshot takes that same config.
        // Without a snapshot the widget has to fetch its data.
        val config = config(forecastType)
        AdaptiveWeatherRepository.saveConfig(app, id, config, kind)
        if (withSnapshot) {
            AdaptiveWeatherRepository.saveSnapshot(app, id, config, Gson().fromJson(weatherJson(), WidgetWeatherData::class.java), kind)
        }
    }

    /** Open-Meteo's current conditions: 64°F, overcast, wind from the west at 12 mph. */
    private fun serveOpenMeteo() {
        // newFolder creates the host and path folders, and the file named forecast sits at the
        // request's host and path. Weather code 3 shows as "Overcast" and direction 270 as "W" in
        // the expected texts.
        web.newFolder("api.open-meteo.com", "v1")
        web.newFile("api.open-meteo.com/v1/forecast").writeText(
            """{"current":{"temperature_2m":64.2,"relative_humidity_2m":70,"weather_code":3,"wind_speed_10m":12,"wind_gusts_10m":12,"wind_direction_10m":270}}"""
        )
    }

    /** Places a widget; a fixed kind's receiver queues its refresh worker, which is let finish. */
    private fun place(receiver: BroadcastReceiver, w: Int, h: Int, worker: String? = null) =
        AndroidHost.placeWidget(receiver, w, h).also { id -> worker?.let { awaitWork("${it}_refresh_${id}_0") } }

    /** Lets the main looper and workers run until the unique work [name] has finished. */
    private fun awaitWork(name: String): WorkInfo {
        // An empty list means the work is not queued yet, so the loop keeps waiting. Once every
        // record has finished it returns the last one, after one more drain so the worker's
        // drawing reaches the host; after 300 rounds it fails.
        repeat(300) {
            val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
            if (infos.isNotEmpty() && infos.all { it.state.isFinished }) return infos.last().also { AndroidHost.runQueued() }
            AndroidHost.runQueued(1)
        }
        error("$name did not finish")
    }

    private fun texts(id: Int) = AndroidHost.widgetTexts(id)

    /**
     * Depth-first search that tests the view itself before its children and returns the first
     * match.
     */
    private fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }

    /** Taps the view the host shows that [test] picks (its clickable frame takes the tap). */
    private fun tap(id: Int, test: (View) -> Boolean) {
        // Climbs from the matched view to its nearest clickable ancestor; the cast of parent to
        // View fails if no ancestor is clickable.
        var view = find(AndroidHost.widgetView(id)!!, test)!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        AndroidHost.runQueued()
    }

    @Test
    fun adaptiveWidgetDrawsTheSnapshotJsStoredInTheLayoutOfItsSize() {
        // Before any config, each size shows its own loading layout, so the three sizes give three
        // different placeholder lists.
        val small = place(AdaptiveWeatherWidgetReceiver(), 110, 110)
        val bar = place(AdaptiveWeatherWidgetReceiver(), 200, 40)
        val wide = place(AdaptiveWeatherWidgetReceiver(), 250, 110)
        assertEquals(listOf("--°", "Loading weather"), texts(small))
        assertEquals(listOf("Updating", "--°"), texts(bar))
        assertEquals(listOf("Updating", "Loading weather", "--°", "Updating..."), texts(wide))

        for (id in listOf(small, bar, wide)) {
            // Keys are per widget id. The snapshot wraps weatherJson with a fetch time of now.
            js.setItem(
                "adaptive_widget_${id}_config",
                """{"locationId":"portsmouth","locationName":"Portsmouth, NH","latitude":43.07,"longitude":-70.76,"isCurrent":false,"backgroundStyle":"colored"}"""
            )
            js.setItem(
                "adaptive_widget_${id}_snapshot",
                """{"backgroundStyle":"colored","fetchedAtEpochMs":${System.currentTimeMillis()},"weatherData":${weatherJson()}}"""
            )
        }
        // A single broadcast carries all three ids.
        AndroidHost.updateWidgets(AdaptiveWeatherWidgetReceiver(), AdaptiveWeatherWidgetReceiver.ACTION_REFRESH_WIDGET, small, bar, wide)

        // The small square has no room for wind; the 40 dp bar keeps to title and temperature.
        assertEquals(listOf("72°", "Partly Cloudy"), texts(small))
        assertEquals(listOf("Portsmouth", "72°"), texts(bar))
        assertEquals(listOf("Portsmouth", "Partly Cloudy", "72°", "SW 9 mph"), texts(wide))
    }

    @Test
    fun adaptiveCurrentLocationWidgetFetchesThroughItsWorker() {
        // With no snapshot, the texts asserted below can only come from this Open-Meteo answer.
        serveOpenMeteo()
        val id = place(AdaptiveWeatherWidgetReceiver(), 250, 110)
        // JS keeps the device's last fix; the widget follows the current location and has no snapshot.
        js.setItem(
            "lastKnownCurrentLocation",
            """{"latitude":43.07,"longitude":-70.76,"name":"Portsmouth, NH","timestamp":${System.currentTimeMillis() / 1000}}"""
        )
        // The config points at the current location with zero coordinates, so the position comes
        // from the last fix stored just above, whose timestamp is in seconds.
        js.setItem(
            "adaptive_widget_${id}_config",
            """{"locationId":"current","locationName":"Current Location","latitude":0,"longitude":0,"isCurrent":true}"""
        )
        AndroidHost.updateWidgets(AdaptiveWeatherWidgetReceiver(), AdaptiveWeatherWidgetReceiver.ACTION_REFRESH_WIDGET, id)
        // The refresh runs unique work with the "_immediate" suffix; its success and the Overcast
        // texts show that the widget fetched.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork("adaptive_weather_refresh_${id}_immediate").state)
        assertEquals(listOf("Portsmouth", "Overcast", "64°", "W 12 mph"), texts(id))
    }

    @Test
    fun adaptiveTierFollowsTheSizeGlancePicks() {
        // Sizes in dp, as width to height, each paired with the tier expected for it.
        val tiers = listOf(
            110 to 110 to AdaptiveWeatherTier.SmallSquare,
            140 to 140 to AdaptiveWeatherTier.CompactSquare,
            150 to 150 to AdaptiveWeatherTier.CompactSquare,
            170 to 170 to AdaptiveWeatherTier.Square,
            230 to 230 to AdaptiveWeatherTier.Square,
            200 to 40 to AdaptiveWeatherTier.Strip,
            320 to 48 to AdaptiveWeatherTier.Strip,
            280 to 90 to AdaptiveWeatherTier.Strip,
            220 to 110 to AdaptiveWeatherTier.Strip,
            // Taller than wide goes by the shorter side.
            170 to 230 to AdaptiveWeatherTier.Square,
        )
        for ((size, tier) in tiers) {
            // The message names the size that failed.
            assertEquals("${size.first}x${size.second}", tier, resolveAdaptiveWeatherTier(size.first.toFloat(), size.second.toFloat()))
        }
    }

    @Test
    fun fixedSquareDrawsTheSnapshotTheConfigurationScreenSaved() {
        // Passing a worker name makes place wait for the refresh the receiver queues; with no
        // config saved yet, both widgets keep showing placeholders. A 50 dp height draws the strip
        // layout.
        val column = place(FixedSquareWeatherWidgetReceiver(), 110, 110, "fixed_square")
        val strip = place(FixedSquareWeatherWidgetReceiver(), 220, 50, "fixed_square")
        assertEquals(listOf("Updating", "--", "°", "F", "Loading weather", "— mph"), texts(column))
        assertEquals(listOf("Updating", "Loading weather", "--", "°F", "— mph"), texts(strip))

        for (id in listOf(column, strip)) {
            configure(id, WeatherGlanceStorageKind.FIXED_SQUARE)
            // Calls the updater directly, without a worker, then runs queued work so the host
            // shows the result.
            runBlocking { FixedSquareWeatherWidgetUpdater.updateWidget(app, id) }
            AndroidHost.runQueued()
        }
        assertEquals(listOf("Portsmouth", "72", "°", "F", "Partly Cloudy", "SW 9 mph"), texts(column))
        // A 50 dp high square is the one-line strip; from 196 dp wide it has the wind too.
        assertEquals(listOf("Portsmouth", "Partly Cloudy", "72", "°F", "SW 9 mph"), texts(strip))
        // The wind line is fitted to the temperature's slot: "Calm" keeps the strip's 12 sp.
        val calm = weatherJson().replace("\"windSpeed\":9", "\"windSpeed\":0")
        // Replaces only the strip's snapshot; a wind speed of 0 is drawn as "Calm".
        AdaptiveWeatherRepository.saveSnapshot(app, strip, config(), Gson().fromJson(calm, WidgetWeatherData::class.java), WeatherGlanceStorageKind.FIXED_SQUARE)
        runBlocking { FixedSquareWeatherWidgetUpdater.updateWidget(app, strip) }
        AndroidHost.runQueued()
        val wind = find(AndroidHost.widgetView(strip)!!) { (it as? TextView)?.text?.toString() == "Calm" } as TextView
        // textSize is in pixels, so dividing by scaledDensity gives sp.
        assertEquals(12f, wind.textSize / app.resources.displayMetrics.scaledDensity, 0.01f)
    }

    @Test
    fun fixedStripFetchesThroughItsUpdateAction() {
        serveOpenMeteo()
        // The strip's placeholder is only an ellipsis and "Loading…".
        val id = place(FixedStripWeatherWidgetReceiver(), 320, 48, "fixed_strip")
        assertEquals(listOf("…", "Loading…"), texts(id))
        configure(id, WeatherGlanceStorageKind.FIXED_STRIP, withSnapshot = false)
        // The broadcast queues the same unique work name as placement, and awaitWork waits until
        // that run has finished.
        AndroidHost.updateWidgets(FixedStripWeatherWidgetReceiver(), FixedStripWeatherWidgetReceiver.ACTION_REFRESH, id)
        awaitWork("fixed_strip_refresh_${id}_0")
        assertEquals(listOf("Portsmouth", "64", "°F", "Overcast"), texts(id))
        // Pin, city, weather cluster and refresh icon all fit Glance's Row.
        assertNotNull(find(AndroidHost.widgetView(id)!!) { it.contentDescription == "Refresh" })
    }

    @Test
    fun refreshWorkerRedrawsAWidgetInItsOwnLayout() {
        serveOpenMeteo()
        val id = place(FixedStripWeatherWidgetReceiver(), 320, 48, "fixed_strip")
        configure(id, WeatherGlanceStorageKind.FIXED_STRIP, withSnapshot = false)
        // As the configuration screen queues it after saving, once the widget's session has ended.
        AndroidHost.endWidgetSession(id)
        // A generic refresh worker given only the widget id.
        val refresh = OneTimeWorkRequestBuilder<WidgetRefreshWorker>().setInputData(workDataOf("widgetId" to id)).build()
        WorkManager.getInstance(app).enqueue(refresh)
        // Up to 100 rounds, stopping early once the worker has finished.
        repeat(100) { if (!WorkManager.getInstance(app).getWorkInfoById(refresh.id).get()!!.state.isFinished) AndroidHost.runQueued(1) }
        // Only the strip's receiver gets the update, and its worker fetches and draws the strip.
        awaitWork("fixed_strip_refresh_${id}_0")
        assertEquals(listOf("Portsmouth", "64", "°F", "Overcast"), texts(id))
    }

    @Test
    fun fixedMediumHourlyShowsHourlyOrDailyAndTheUpgradeWallForFree() {
        // Two medium widgets of the same size that differ only in forecast type.
        val hourly = place(FixedMediumHourlyWeatherWidgetReceiver(), 360, 118, "fixed_medium_hourly")
        val daily = place(FixedMediumHourlyWeatherWidgetReceiver(), 360, 118, "fixed_medium_hourly")
        assertEquals(listOf("…", "…"), texts(hourly))
        configure(hourly, WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY)
        configure(daily, WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY, forecastType = "daily")
        for (id in listOf(hourly, daily)) {
            runBlocking { FixedMediumHourlyWeatherWidgetUpdater.updateWidget(app, id) }
            AndroidHost.runQueued()
        }
        // The hourly column shows hour, temperature and rain chance; the daily one shows weekday
        // and high/low. "70°F" is the snapshot's feels-like value.
        assertEquals(listOf("Portsmouth", "72", "°", "70°F", "SW 9 mph", "1pm", "74°", "5%"), texts(hourly))
        assertEquals(listOf("Portsmouth", "72", "°", "70°F", "SW 9 mph", "Tue", "78° / 60°"), texts(daily))

        // JS stores a free subscription and reloads the widgets.
        js.setItem(WidgetSubscriptionReader.KEY_SUBSCRIPTION_STATUS, """{"isPro":false}""")
        // Sessions are ended before the reload so that each widget draws again, and the reload
        // queues each widget's refresh work, which draws the wall.
        listOf(hourly, daily).forEach { AndroidHost.endWidgetSession(it) }
        js.reloadAllWidgets()
        listOf(hourly, daily).forEach { awaitWork("fixed_medium_hourly_refresh_${it}_0") }
        for (id in listOf(hourly, daily)) {
            assertEquals(listOf("Hourly Forecast Widget", "Upgrade to Pro", "Tap to unlock"), texts(id))
        }
    }

    @Test
    fun refreshIconRunsItsKindsWorker() {
        serveOpenMeteo()
        val square = place(FixedSquareWeatherWidgetReceiver(), 110, 110, "fixed_square")
        val strip = place(FixedStripWeatherWidgetReceiver(), 320, 48, "fixed_strip")
        val medium = place(FixedMediumHourlyWeatherWidgetReceiver(), 360, 118, "fixed_medium_hourly")
        configure(square, WeatherGlanceStorageKind.FIXED_SQUARE, withSnapshot = false)
        configure(strip, WeatherGlanceStorageKind.FIXED_STRIP, withSnapshot = false)
        configure(medium, WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY, withSnapshot = false)

        // The square and the strip have a refresh icon; the medium widget refreshes from the text
        // under its location while it loads (tapped first, as each tap also refreshes the others).
        fun tapQueues(id: Int, kind: String, worker: KClass<*>, icon: (View) -> Boolean) {
            // Records the id of the run from placement, taps, then requires a different run under
            // the same unique name. That run must be tagged with the kind's worker class
            // (WorkManager tags requests with it) and must have succeeded.
            val name = "${kind}_refresh_${id}_0"
            val placedRun = awaitWork(name).id
            tap(id, icon)
            val run = awaitWork(name)
            assertTrue(name, run.id != placedRun && worker.java.name in run.tags && run.state == WorkInfo.State.SUCCEEDED)
        }
        // Matches the placeholder text whose parent is clickable; tap then clicks that parent.
        tapQueues(medium, "fixed_medium_hourly", FixedMediumHourlyWeatherRefreshWorker::class) {
            (it as? TextView)?.text?.toString() == "…" && (it.parent as View).isClickable
        }
        tapQueues(square, "fixed_square", FixedSquareWeatherRefreshWorker::class) { it.contentDescription == "Refresh" }
        tapQueues(strip, "fixed_strip", FixedStripWeatherRefreshWorker::class) { it.contentDescription == "Refresh" }
        // After the taps, all three show Open-Meteo's fetched conditions; the strip shows no wind
        // line at 48 dp, and the medium widget lists no forecast entries.
        assertEquals(listOf("Portsmouth", "64", "°", "F", "Overcast", "W 12 mph"), texts(square))
        assertEquals(listOf("Portsmouth", "64", "°F", "Overcast"), texts(strip))
        assertEquals(listOf("Portsmouth", "64", "°", "64°F", "W 12 mph"), texts(medium))
    }
}
