/*
 * Tests the widget data store and the weather data pipeline against the fixture web services under
 * Robolectric. Coverage runs from the bridge module's setItem, getItem and removeItem down to the
 * CurrentWeather values built for US, Canadian and MADIS-overlaid points. It also covers the
 * periodic update work, the refresh alarm, per-widget refresh work, staleness limits, location
 * trust checks and Canada detection. Helpers serve the fixtures, place a Chicago-configured fixed
 * square widget and wait on WorkManager work. Request checks read LocalWebServices.requests, which
 * some tests clear first so only the step under test is counted.
 */
package com.dorvevan.wiseweather

import android.app.AlarmManager
import android.content.Context
import android.location.Location
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherRepository
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherSnapshotParser
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherWidgetConfig
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.WeatherGlanceStorageKind.FIXED_SQUARE
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
 * The widget data store (WidgetDataManager), its widget calls, the weather data pipeline through
 * the stand-in web services (shared fixtures under src/test/resources/webservices), the auto
 * update and the per-widget refresh, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    /**
     * A fresh folder per test, where serve copies the fixtures.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val app = AndroidHost.application()
    private val work = WorkManager.getInstance(app)
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * The fixture folder found through the test classpath; the !! fails construction if
     * /webservices isn't on it.
     */
    private val shared = File(javaClass.getResource("/webservices")!!.toURI())

    /** A JS promise: [results] gets what the module resolves, or "rejected ...". */
    /** Serves the shared fixtures plus [extra] files (path to body). */
    private fun serve(vararg extra: Pair<String, String>) {
        // Copies the shared fixtures into a new temporary folder and writes the extra files over
        // them, so overrides stay within one test. Each extra path has the host, path and query
        // form that LocalWebServices.requests records.
        val root = folder.newFolder()
        shared.copyRecursively(root)
        extra.forEach { (path, body) -> File(root, path).apply { parentFile.mkdirs() }.writeText(body) }
        LocalWebServices.serve(root)
    }

    /**
     * Fetches the point named "Here" on a blocking coroutine; the !! fails the test if the
     * pipeline returns null.
     */
    private fun fetch(lat: Double, lon: Double) = runBlocking { fetchWeatherData("Here", lat, lon, app) }!!

    /** A fixed square widget on the host, configured for Chicago as the configuration screen saves it. */
    private fun placeChicagoSquare(): Int {
        val id = AndroidHost.placeWidget(FixedSquareWeatherWidgetReceiver(), 110, 110)
        // Waits out any square refresh for the new id before the config is saved, so that refresh
        // can't run afterwards. This is why
        // refreshWorkerForAWidgetIdRefreshesItsSnapshotAndRedrawsIt still sees "Updating".
        awaitWork { squareRefresh(id) }
        AdaptiveWeatherRepository.saveConfig(app, id, AdaptiveWeatherWidgetConfig("chi", "Chicago", 41.88, -87.63, false), FIXED_SQUARE)
        return id
    }

    /**
     * Only broadcast alarms count. singleOrNull gives null for none or for more than one, so a
     * duplicated alarm reads as no alarm.
     */
    private fun alarm() = alarms.scheduledAlarms.singleOrNull { it.operation?.isBroadcast == true }

    private fun uniqueWork(name: String) = work.getWorkInfosForUniqueWork(name).get().single()

    /**
     * The unique work name of one square widget's refresh.
     */
    private fun squareRefresh(id: Int) = work.getWorkInfosForUniqueWork("fixed_square_refresh_${id}_0").get()

    /** Lets the work [query] finds finish (at most about 15 s), then what it queued on the main looper. */
    private fun awaitWork(query: () -> List<WorkInfo>) {
        // Runs up to 150 single rounds while any work the query finds is unfinished. It never
        // fails by itself, so stuck work surfaces as a failed assertion later. The two final
        // rounds draw what finished work queued.
        repeat(150) { if (query().any { !it.state.isFinished }) AndroidHost.runQueued(1) }
        AndroidHost.runQueued(2)
    }

    @Test
    fun setItemGetItemRemoveItemGoThroughTheProviderAndSharedPrefs() {
        val module = AndroidHost.reactBridge().module<WidgetDataModule>()
        val results = mutableListOf<Any?>()
        val json = """{"name":"Chicago"}"""

        module.setItem("widget_7_config", json, AndroidHost.promise { results += it })
        module.getItem("widget_7_config", AndroidHost.promise { results += it })
        // Read back through the static store and through shared preferences directly, so both
        // paths are shown to see the same entry.
        assertEquals(json, WidgetDataModule.getWidgetData(app, "widget_7_config"))
        assertEquals(json, WidgetDataModule.getSharedPreferences(app).getString("widget_7_config", null))

        module.removeItem("widget_7_config", AndroidHost.promise { results += it })
        module.getItem("widget_7_config", AndroidHost.promise { results += it })
        // setItem and removeItem resolve true, and getItem resolves the stored string or null. The
        // four promises therefore give true, json, true, null in call order.
        assertEquals(listOf(true, json, true, null), results)
        assertNull(WidgetDataModule.getWidgetData(app, "widget_7_config"))
        assertFalse(WidgetDataModule.getSharedPreferences(app).contains("widget_7_config"))
    }

    @Test
    fun widgetCallsScheduleUpdatesAndReloadThePlacedWidgets() {
        LocalWebServices.serve(shared)
        val module = AndroidHost.reactBridge().module<WidgetDataModule>()
        val results = mutableListOf<Any?>()

        module.isWidgetSupported(AndroidHost.promise { results += it })
        module.schedulePeriodicWidgetUpdates(AndroidHost.promise { results += it })
        // widget_auto_update is periodic at 900,000 ms, 15 minutes, and stays enqueued rather than
        // finishing.
        assertFalse(uniqueWork("widget_auto_update").state.isFinished)
        assertEquals(900_000L, uniqueWork("widget_auto_update").periodicityInfo!!.repeatIntervalMillis)
        // Besides the periodic work, the call enqueues exactly one one-time WidgetUpdateWorker,
        // delayed 30 s.
        val once = work.getWorkInfosByTag(WidgetUpdateWorker::class.java.name).get().filter { it.periodicityInfo == null }
        assertEquals(listOf(30_000L), once.map { it.initialDelayMillis })
        // An RTC_WAKEUP broadcast alarm due about 15 minutes from now, allowed 5 s either way.
        val scheduled = alarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type)
        assertEquals(15 * 60_000.0, (scheduled.triggerAtTime - System.currentTimeMillis()).toDouble(), 5_000.0)
        // With no widget placed, the alarm stops itself when it fires.
        AndroidHost.deliver(WidgetAlarmReceiver(), shadowOf(scheduled.operation).savedIntent)
        assertNull(alarm())

        val id = placeChicagoSquare()
        // Cleared after placing, so the check below sees only requests the reload made.
        LocalWebServices.requests.clear()
        module.reloadAllWidgets(AndroidHost.promise { results += it })
        AndroidHost.runQueued()
        awaitWork { squareRefresh(id) }
        // isWidgetSupported, schedulePeriodicWidgetUpdates and reloadAllWidgets each resolved
        // true.
        assertEquals(listOf(true, true, true), results)
        assertTrue(LocalWebServices.requests.contains("api.weather.gov/points/41.88,-87.63"))
        // Location, 28, degree sign, unit, condition, and wind NW at 15 gusting 24 mph from the
        // Chicago fixtures.
        assertEquals(listOf("Chicago", "28", "°", "F", "Light Snow", "NW 15G24 mph"), AndroidHost.widgetTexts(id))
    }

    @Test
    fun usPointIsBuiltFromNwsPointsObservationForecastHourlyAndAlerts() {
        LocalWebServices.serve(shared)
        val data = fetch(41.88, -87.63)

        val mapClick = "forecast.weather.gov/MapClick.php?lat=41.88&lon=-87.63&FcstType=json"
        val points = "api.weather.gov/points/41.88,-87.63"
        val grid = "api.weather.gov/gridpoints/LOT/75,72"
        // The exact list pins both order and count: MapClick twice, then points before the
        // stations, forecast and hourly calls, with alerts last. Adding or reordering any call
        // changes it.
        assertEquals(
            listOf(mapClick, mapClick, points, "$grid/stations", "api.weather.gov/stations/KMDW/observations/latest",
                points, "$grid/forecast?units=us", points, "$grid/forecast/hourly", "api.weather.gov/alerts/active?point=41.88,-87.63"),
            LocalWebServices.requests
        )
        // The fields are °F, °C, feels-like, condition, icon, humidity, wind speed, direction and
        // gust. For example, 28 °F gives (28-32)×5/9 ≈ -2.2, rounded to -2 °C.
        assertEquals(CurrentWeather(28, -2, 28, "Light Snow", "snow", 86, 15, "NW", 24), data.current)
        assertEquals("America/Chicago", data.forecastTimeZone)
        // Test messages and outlooks don't count; the warning outranks the advisory.
        assertEquals("Winter Storm Warning" to 1, data.hazard to data.additionalHazardsCount)
        // Each day reads day, high/low, condition and precipitation chance.
        assertEquals(
            listOf("Mon 31/22 Snow Likely 70%", "Tue 35/25 Partly Sunny 0%"),
            data.forecast.map { "${it.dayOfWeek} ${it.high}/${it.low} ${it.condition} ${it.precipChance}%" }
        )
        assertEquals(listOf("7am 28 Light Snow 15", "8am 29 Snow Likely 10"), data.hourly.map { "${it.hourLabel} ${it.temperature} ${it.condition} ${it.windSpeed}" })
    }

    @Test
    fun openMeteoPreferenceTakesCurrentConditionsFromOpenMeteo() {
        LocalWebServices.serve(shared)
        WidgetDataModule.setWidgetData(app, "widgetAppPreferences", """{"weatherProvider":"open-meteo"}""")
        val data = fetch(41.88, -87.63)

        // With the open-meteo preference, the first request is Open-Meteo's current conditions,
        // and no MapClick or station observation is requested.
        assertTrue(LocalWebServices.requests.first().startsWith("api.open-meteo.com/v1/forecast?latitude=41.88&longitude=-87.63&current=temperature_2m,"))
        assertTrue(LocalWebServices.requests.none { it.startsWith("forecast.weather.gov") || it.contains("stations") })
        // 30 °F gives (30-32)×5/9 ≈ -1.1, rounded to -1 °C; humidity is 80, and wind is WNW at 12
        // gusting 21.
        assertEquals(CurrentWeather(30, -1, 30, "Light Snow", "snow", 80, 12, "WNW", 21), data.current)
        // The two-day forecast is still built.
        assertEquals(2, data.forecast.size)
    }

    @Test
    fun madisStationOverlaysTheNwsConditions() {
        // A station report from 10 minutes ago, served under the request the pipeline makes with
        // radius=35, limit=10 and source=metar around the point.
        serve("madis.wiseweather.example/madis/nearby?lat=41.88&lng=-87.63&radius=35&limit=10&source=metar" to
            """{"stations":[{"stationId":"KORD","obsTimeMs":${System.currentTimeMillis() - 10 * 60_000},
            "current":{"temp_f":26.6,"humidity":91,"wind_mph":18.4,"gust_mph":29,"wind_degree":290,"present_wx":"Heavy Snow"}}]}""")
        // widgetMadisConfig holds the base URL and token the pipeline reads before asking MADIS.
        WidgetDataModule.setWidgetData(app, "widgetMadisConfig", """{"baseUrl":"https://madis.wiseweather.example/","token":"t"}""")

        // The station values replace the NWS ones. 26.6 °F rounds to 27 °F and gives (26.6-32)×5/9
        // = -3.0 °C; 18.4 mph rounds to 18; 290° falls in the WNW sector; humidity is 91 and the
        // gust 29.
        assertEquals(CurrentWeather(27, -3, 27, "Heavy Snow", "snow", 91, 18, "WNW", 29), fetch(41.88, -87.63).current)
    }

    @Test
    fun canadianPointIsBuiltFromTheNearestEcccCityPage() {
        LocalWebServices.serve(shared)
        // Each metric value is converted and rounded: -5.3 °C ×9/5+32 = 22.46 → 22 °F; -11 °C →
        // 12.2 → 12; 20 km/h → 12.4 → 12 mph; 35 km/h → 21.7 → 22. The icon is taken from the
        // result itself, so it isn't pinned.
        val data = fetch(45.42, -75.69)

        val items = "api.weather.gc.ca/collections/citypageweather-realtime/items"
        // The bounding box is the point ±0.75°: longitude -75.69 gives -76.44 to -74.94, and
        // latitude 45.42 gives 44.67 to 46.17. The city page on-118 is then read, and Open-Meteo
        // is asked only for the current temperature.
        assertEquals(
            listOf("$items?bbox=-76.44,44.67,-74.94,46.17&limit=10&lang=en&f=json", "$items/on-118?lang=en&f=json",
                "api.open-meteo.com/v1/forecast?latitude=45.42&longitude=-75.69&current=temperature_2m&timezone=auto"),
            LocalWebServices.requests
        )
        // -5.3 °C, wind chill -11 °C, 20 km/h gusting 35.
        assertEquals(CurrentWeather(22, -5, 12, "Light Snow", data.current.icon, 78, 12, "NW", 22), data.current)
        assertEquals("America/Toronto", data.forecastTimeZone)
        // The hazard keeps its "- In Effect" status, with one more alert counted.
        assertEquals("Snowfall Warning - In Effect" to 1, data.hazard to data.additionalHazardsCount)
        // Tuesday's page gives no low, so it reads null; Monday's high and low are both 10.
        assertEquals(
            listOf("Mon 10/10 Cloudy 30%", "Tue 27/null Sunny 0%"),
            data.forecast.map { "${it.dayOfWeek} ${it.high}/${it.low} ${it.condition} ${it.precipChance}%" }
        )
        assertEquals(listOf("12pm 25 Snow 9"), data.hourly.map { "${it.hourLabel} ${it.temperature} ${it.condition} ${it.windSpeed}" })
    }

    @Test
    fun placedWidgetKeepsAutoUpdateScheduledAndTheAlarmRefreshesItsSnapshot() {
        LocalWebServices.serve(shared)
        val id = placeChicagoSquare()
        assertFalse(uniqueWork("widget_auto_update").state.isFinished)
        val scheduled = alarm()!!
        // The alarm's pending intent carries the WIDGET_ALARM_REFRESH action that
        // WidgetAlarmReceiver handles.
        assertEquals("com.dorvevan.wiseweather.WIDGET_ALARM_REFRESH", shadowOf(scheduled.operation).savedIntent.action)
        // No snapshot exists yet, so the one checked below can only come from the alarm's refresh.
        assertNull(AdaptiveWeatherRepository.loadSnapshot(app, id, FIXED_SQUARE))

        // Firing the alarm by hand leads to one-time update work, which awaitWork waits for.
        AndroidHost.deliver(WidgetAlarmReceiver(), shadowOf(scheduled.operation).savedIntent)
        awaitWork { work.getWorkInfosByTag(WidgetUpdateWorker::class.java.name).get().filter { it.periodicityInfo == null } }

        // Unlike with no widget placed, the alarm is set again after firing.
        assertNotNull(alarm())
        assertEquals(28, AdaptiveWeatherRepository.loadSnapshot(app, id, FIXED_SQUARE)!!.weatherData.current.temperature)
        assertEquals(listOf("Chicago", "28", "°", "F", "Light Snow", "NW 15G24 mph"), AndroidHost.widgetTexts(id))
    }

    @Test
    fun refreshWorkerForAWidgetIdRefreshesItsSnapshotAndRedrawsIt() {
        LocalWebServices.serve(shared)
        val id = placeChicagoSquare()
        // Right after placing, the widget reads "Updating", since it has no snapshot yet.
        assertEquals("Updating", AndroidHost.widgetTexts(id)!!.first())

        // As the configuration screen enqueues it after saving; without an id it fails.
        val refresh = OneTimeWorkRequestBuilder<WidgetRefreshWorker>().setInputData(workDataOf("widgetId" to id)).build()
        val noId = OneTimeWorkRequestBuilder<WidgetRefreshWorker>().build()
        work.enqueue(listOf(refresh, noId))
        // Waits for the id-carrying refresh, then for the square refresh work for that id, before
        // states and texts are read.
        awaitWork { listOf(work.getWorkInfoById(refresh.id).get()!!) }
        awaitWork { squareRefresh(id) }

        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(refresh.id).get()!!.state)
        // Without a widgetId input, the worker ends FAILED.
        assertEquals(WorkInfo.State.FAILED, work.getWorkInfoById(noId.id).get()!!.state)
        assertEquals(28, AdaptiveWeatherRepository.loadSnapshot(app, id, FIXED_SQUARE)!!.weatherData.current.temperature)
        assertEquals(listOf("Chicago", "28", "°", "F", "Light Snow", "NW 15G24 mph"), AndroidHost.widgetTexts(id))
    }

    @Test
    fun snapshotsAndMapClickObservationsGoStale() {
        // The station's local time (CST, UTC-6), whatever the device's zone.
        val localTime = SimpleDateFormat("d MMM h:mm a", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT-6") }
        // Builds a MapClick fixture whose Date is now minus ageMinutes in the station's local
        // format with a CST suffix; the weather text defaults to Fog.
        fun mapClick(ageMinutes: Int, weather: String = "Fog") = "forecast.weather.gov/MapClick.php?lat=41.88&lon=-87.63&FcstType=json" to
            """{"currentobservation":{"id":"KMDW","name":"Chicago Midway","Temp":"33","Weather":"$weather","Relh":"95","Winds":"3","Windd":"180",
            "Date":"${localTime.format(System.currentTimeMillis() - ageMinutes * 60_000L)} CST"}}"""
        // A fresh MapClick observation is the current conditions; one older than 150 min gives way
        // to Open-Meteo.
        serve(mapClick(20))
        // At 20 minutes old, MapClick's 33 °F is used.
        assertEquals(33, fetch(41.88, -87.63).current.temperature)
        serve(mapClick(160))
        // At 160 minutes, past the limit, the 30 °F from Open-Meteo seen in
        // openMeteoPreferenceTakesCurrentConditionsFromOpenMeteo is used instead.
        assertEquals(30, fetch(41.88, -87.63).current.temperature)
        // Without MapClick or NWS weather text, Open-Meteo's code names the condition: a storm
        // with rain falling stays a thunderstorm.
        serve(
            mapClick(20, weather = "NA"),
            "api.weather.gov/stations/KMDW/observations/latest" to """{"properties":{"textDescription":""}}""",
            "api.open-meteo.com/v1/forecast?latitude=41.88&longitude=-87.63&current=weather_code,precipitation,cloud_cover,is_day&temperature_unit=fahrenheit&wind_speed_unit=mph&timezone=auto" to
                """{"current":{"weather_code":95,"precipitation":2.4,"cloud_cover":90,"is_day":1}}"""
        )
        // MapClick's "NA" and an empty textDescription leave no weather text, so the condition
        // comes from the served Open-Meteo data with precipitation 2.4.
        assertEquals("Thunderstorm", fetch(41.88, -87.63).current.condition)

        // A snapshot within 15 min is used as stored; an older one is fetched again.
        val id = 9
        val config = AdaptiveWeatherWidgetConfig("chi", "Chicago", 41.88, -87.63, false)
        AdaptiveWeatherRepository.saveConfig(app, id, config, FIXED_SQUARE)
        // saveSnapshot returns what it stored, which is compared whole with the refresh result
        // below.
        val stored = AdaptiveWeatherRepository.saveSnapshot(app, id, config, fetch(41.88, -87.63).copy(lastUpdate = "2026-01-01T00:00:00Z"), FIXED_SQUARE)
        LocalWebServices.requests.clear()
        // With false as the third argument and a snapshot fetched moments ago, refreshSnapshot
        // returns it unchanged and makes no request.
        assertEquals(stored, runBlocking { AdaptiveWeatherRepository.refreshSnapshot(app, id, false, FIXED_SQUARE) })
        assertTrue(LocalWebServices.requests.isEmpty())
        // Rewritten straight under its storage key, fixed_square_widget_9_snapshot, with
        // fetchedAtEpochMs 16 minutes back, one minute past the limit.
        WidgetDataModule.setWidgetData(app, "fixed_square_widget_${id}_snapshot",
            AdaptiveWeatherSnapshotParser.toJson(stored.copy(fetchedAtEpochMs = System.currentTimeMillis() - 16 * 60_000)))
        val refetched = runBlocking { AdaptiveWeatherRepository.refreshSnapshot(app, id, false, FIXED_SQUARE) }!!
        // A newer fetchedAtEpochMs and some requests show the snapshot was fetched again.
        assertTrue(refetched.fetchedAtEpochMs > stored.fetchedAtEpochMs)
        assertTrue(LocalWebServices.requests.isNotEmpty())
    }

    @Test
    fun locationTrustRejectsUnusableStaleInaccurateAndImplausibleFixes() {
        // 0,0 is refused as a coordinate, as are latitude 91, which lies outside ±90, and NaN.
        assertFalse(WidgetLocationTrust.isUsableCoordinate(0.0, 0.0))
        assertFalse(WidgetLocationTrust.isUsableCoordinate(91.0, -87.63))
        assertFalse(WidgetLocationTrust.isUsableCoordinate(Double.NaN, -87.63))

        // Builds a fix with the given age in ms and accuracy in metres.
        fun fix(lat: Double, lon: Double, ageMs: Long = 0, accuracy: Float = 20f) = Location("gps").apply {
            latitude = lat; longitude = lon; this.accuracy = accuracy
            time = System.currentTimeMillis() - ageMs
        }
        // With a 5-minute limit, a 10-minute-old fix fails, and so does a fix accurate only to
        // 9,000 m.
        assertFalse(WidgetLocationTrust.isValidLocation(app, fix(41.88, -87.63, ageMs = 10 * 60_000), 5 * 60_000, true))
        assertFalse(WidgetLocationTrust.isValidLocation(app, fix(41.88, -87.63, accuracy = 9_000f), 5 * 60_000, true))
        // This accepted Chicago fix is what the two checks below are measured against, so they
        // must come after it.
        assertTrue(WidgetLocationTrust.isValidLocation(app, fix(41.88, -87.63), 5 * 60_000, true))
        // Ottawa seconds after Chicago is too far to have travelled; a nearby fix is fine.
        assertFalse(WidgetLocationTrust.isValidLocation(app, fix(45.42, -75.69), 5 * 60_000, true))
        // About 8 km from that fix: 0.07° north and 0.02° west.
        assertTrue(WidgetLocationTrust.isValidLocation(app, fix(41.95, -87.65), 5 * 60_000, true))

        // Timestamps in the stored JSON are in seconds, hence the division by 1000.
        val now = System.currentTimeMillis() / 1000
        // Writes the entry, then loads it with a 1,800 s limit and coordinates required.
        fun stored(json: String) = WidgetDataModule.setWidgetData(app, "lastKnownCurrentLocation", json).let {
            WidgetLocationTrust.loadTrustedLocationJson(app, "lastKnownCurrentLocation", 30 * 60.0, requireCoordinates = true)
        }
        assertNotNull(stored("""{"latitude":41.9,"longitude":-87.6,"timestamp":$now}"""))
        // At 3,600 s old, the entry is past the 1,800 s limit.
        assertNull(stored("""{"latitude":41.9,"longitude":-87.6,"timestamp":${now - 3600}}"""))
        // Refused for lacking coordinates while they are required.
        assertNull(stored("""{"name":"Chicago","timestamp":$now}"""))
        // A fresh, complete Ottawa entry is also refused, so loading applies more than the age and
        // coordinate checks.
        assertNull(stored("""{"latitude":45.42,"longitude":-75.69,"timestamp":$now}"""))
    }

    @Test
    fun canadianPointsAndSearchResultsAreRecognised() {
        val canadian = mapOf(
            "Ottawa" to (45.42 to -75.69), "Windsor" to (42.30 to -83.02), "Vancouver" to (49.28 to -123.12),
            "Victoria" to (48.43 to -123.37), "St. John's" to (47.56 to -52.71), "Whitehorse" to (60.72 to -135.06),
            "Iqaluit" to (63.75 to -68.52),
        )
        val american = mapOf(
            "Chicago" to (41.88 to -87.63), "Detroit" to (42.33 to -83.05), "Buffalo" to (42.89 to -78.88),
            "Seattle" to (47.61 to -122.33), "Anchorage" to (61.22 to -149.90), "Juneau" to (58.30 to -134.42),
            "Caribou" to (46.86 to -68.01), "Null Island" to (0.0 to 0.0),
        )
        // With no country given, only the coordinates decide. Windsor lies a little south of
        // Detroit yet counts as Canadian, so no single latitude line separates the two lists.
        canadian.forEach { (name, p) -> assertTrue(name, WidgetCanadaLocation.isCanadaLocation(null, p.first, p.second)) }
        american.forEach { (name, p) -> assertFalse(name, WidgetCanadaLocation.isCanadaLocation(null, p.first, p.second)) }
        // A given country overrides the coordinates in either direction.
        assertFalse(WidgetCanadaLocation.isCanadaLocation("US", 45.42, -75.69))
        assertTrue(WidgetCanadaLocation.isCanadaLocation("Canada", 41.88, -87.63))

        // An empty country code with the name Canada is still supported; Mexico is not.
        assertTrue(WidgetCanadaLocation.isSupportedWidgetSearchCountry("", "Canada"))
        assertFalse(WidgetCanadaLocation.isSupportedWidgetSearchCountry("MX", "Mexico"))
        // A Canadian province shortens to its code; a region elsewhere passes through unchanged.
        assertEquals("ON", WidgetCanadaLocation.formatSearchRegionLabel("Ontario", "CA"))
        assertEquals("Bavaria", WidgetCanadaLocation.formatSearchRegionLabel("Bavaria", "DE"))
    }
}
