/*
 * Each test places widgets on a Robolectric widget host at a size in dp, stores JSON the way the
 * app's JavaScript would, sends the receiver's update action and compares the ordered texts read
 * back from the rendered views. The application and a single WidgetDataModule bound to it are
 * shared by every test, so each setItem writes to the same store the receivers read. The
 * auto-update and stale-data tests also serve HTTP answers from files laid out by host and path
 * under a temporary folder. Steps must run in order: place, then store, then update, because the
 * widget id is only known after placing.
 */
package com.dorvevan.wiseweather

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Intent
import com.facebook.react.bridge.BridgeReactContext
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import webservices.LocalWebServices

/**
 * WeatherWidget, WeatherWidgetMedium and WeatherWidgetStrip on the widget host, through their
 * receivers. Each is placed before any data exists (its no-data view), then JS stores its data
 * with WidgetDataManager.setItem and the receiver's own UPDATE action redraws it.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherWidgetsTest {
    /**
     * A fresh directory for each test; the tests that need HTTP answers serve it as the web root.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val app = AndroidHost.application()
    /**
     * Every setItem through this module is a write as JavaScript would make it, keyed the same way
     * the receivers look data up.
     */
    private val js = WidgetDataModule(BridgeReactContext(app))

    /** A WidgetWeatherData snapshot as JS stores it under widget_<id>_data. */
    private fun weatherJson(
        pro: Boolean? = null,
        evening: Boolean = false,
        updated: Instant = Instant.now(),
        temp: Int = 72,
        hazard: String? = null,
    ) = """{"lastUpdate":"$updated",${pro?.let { "\"subscription\":{\"isPro\":$it}," } ?: ""}
        ${hazard?.let { "\"hazard\":\"$it\"," } ?: ""}
        "location":{"name":"Denver","latitude":39.74,"longitude":-104.99},"isDaytime":true,
        "current":{"temperature":$temp,"temperatureC":22,"feelsLike":70,"condition":"Partly Cloudy",
          "icon":"partly-cloudy","humidity":40,"windSpeed":8,"windDirection":"NW"},
        "displayTemps":{"high":80,"low":55,"highLabel":"High","lowLabel":"Tonight","isEveningMode":$evening},
        "forecast":[{"date":"2025-06-01T12:00:00Z","dayOfWeek":"Sun","high":80,"low":55,
          "condition":"Sunny","icon":"sunny","precipChance":10}],
        "hourly":[{"time":"2025-06-01T21:00:00Z","hourLabel":"3 PM","temperature":75,
          "condition":"Sunny","icon":"sunny","precipChance":5,"windSpeed":6,"windDirection":"W"}]}"""

    /**
     * Returns the new widget id; w and h pick the layout, so a test's size choice decides which
     * texts appear.
     */
    private fun place(receiver: BroadcastReceiver, w: Int, h: Int) = AndroidHost.placeWidget(receiver, w, h)

    /**
     * The visible texts of the widget's views in layout order, which is what every assertion
     * compares.
     */
    private fun texts(id: Int) = AndroidHost.widgetTexts(id)

    @Test
    fun weatherWidgetPicksItsLayoutBySize() {
        // A wide, short widget gets the narrow layout; 170 square gets the small one and 230
        // square the large one.
        val narrow = place(WeatherWidgetReceiver(), 280, 90)
        val small = place(WeatherWidgetReceiver(), 170, 170)
        val large = place(WeatherWidgetReceiver(), 230, 230)
        // A second large widget at the same size, so the only difference from large is the
        // subscription in its data.
        val largeFree = place(WeatherWidgetReceiver(), 230, 230)
        for (id in listOf(narrow, small, large, largeFree)) {
            // Before any data is stored, every size shows only the configure prompt.
            assertEquals(listOf("Tap to configure"), texts(id))
        }
        // No subscription in the data counts as Pro; the small and narrow layouts have no wall.
        listOf(narrow, small, large).forEach { js.setItem("widget_${it}_data", weatherJson()) }
        // pro = false writes a subscription object with isPro false into this widget's data only.
        js.setItem("widget_${largeFree}_data", weatherJson(pro = false))
        // One update broadcast carries all four ids, so all four are redrawn in a single pass.
        AndroidHost.updateWidgets(WeatherWidgetReceiver(), WeatherWidgetReceiver.ACTION_UPDATE_WIDGET, narrow, small, large, largeFree)

        // The narrow layout puts the temperature last, after the name, the condition, the high and
        // the low.
        assertEquals(listOf("Denver", "Partly Cloudy", "H:80°", "L:55°", "72°"), texts(narrow))
        assertEquals(listOf("Denver", "72°", "Partly Cloudy", "H:80°", "L:55°"), texts(small))
        assertEquals(
            listOf("Denver", "72°", "Partly Cloudy", "H:80°  L:55°", "Sun", "80°", "55°", "10%"),
            texts(large)
        )
        // The large free widget shows the upgrade wall in place of the forecast row.
        assertEquals(listOf("Large Widget", "Upgrade to Pro", "Tap to unlock"), texts(largeFree))
    }

    @Test
    fun mediumWidgetGatesOnTheStoredSubscription() {
        // Stored before the widget is placed, so the status is already present at the first draw.
        js.setItem(WidgetSubscriptionReader.KEY_SUBSCRIPTION_STATUS, """{"isPro":false}""")
        val id = place(WeatherWidgetMediumReceiver(), 300, 150)
        // Without data the widget is an empty tap target, never the upgrade wall.
        assertEquals(emptyList<String>(), texts(id))

        // This data has no subscription object of its own, but has a hazard.
        js.setItem("widget_${id}_data", weatherJson(hazard = "Wind Advisory"))
        AndroidHost.updateWidgets(WeatherWidgetMediumReceiver(), WeatherWidgetMediumReceiver.ACTION_UPDATE_WIDGET, id)
        // The stored status with isPro false gates the medium widget, although data with no
        // subscription counts as Pro for WeatherWidget.
        assertEquals(listOf("Medium Widget", "Upgrade to Pro", "Tap to unlock"), texts(id))

        js.setItem(WidgetSubscriptionReader.KEY_SUBSCRIPTION_STATUS, """{"isPro":true}""")
        AndroidHost.updateWidgets(WeatherWidgetMediumReceiver(), WeatherWidgetMediumReceiver.ACTION_UPDATE_WIDGET, id)
        // Once the stored status is Pro, the hazard comes first, then current conditions, then the
        // single hourly entry from the data.
        assertEquals(
            listOf("Wind Advisory", "Denver", "72°", "Partly Cloudy", "Feels 70°F", "NW 8 mph", "3 PM", "75°"),
            texts(id)
        )
    }

    @Test
    fun stripWidgetShowsTheLowFirstInTheEvening() {
        val day = place(WeatherWidgetStripReceiver(), 320, 48)
        // Both strips are 48 tall; the evening order comes from isEveningMode in the stored data,
        // not from the width.
        val evening = place(WeatherWidgetStripReceiver(), 250, 48)
        assertEquals(emptyList<String>(), texts(day))

        js.setItem("widget_${day}_data", weatherJson())
        js.setItem("widget_${evening}_data", weatherJson(evening = true))
        AndroidHost.updateWidgets(WeatherWidgetStripReceiver(), WeatherWidgetStripReceiver.ACTION_UPDATE_WIDGET, day, evening)
        assertEquals(listOf("Denver", "72°", "H:80°  L:55°"), texts(day))
        // With isEveningMode true, the low 55 is listed before the high 80.
        assertEquals(listOf("Denver", "72°", "L:55°  H:80°"), texts(evening))
    }

    @Test
    fun stripWidgetsAloneKeepTheAutoUpdateThatRedrawsThem() {
        // Serves the empty temporary folder, so there are no answer files for any fetch.
        LocalWebServices.serve(folder.root)
        val strip = place(WeatherWidgetStripReceiver(), 320, 48)
        // Data stored without a redraw: the auto update's alarm run draws it.
        WidgetDataModule.setWidgetData(app, "widget_${strip}_data", weatherJson())
        // After the session ends, the only way the strip gets redrawn is the scheduled alarm.
        AndroidHost.endWidgetSession(strip)
        // single fails if there are no broadcast alarms or more than one, so exactly one alarm
        // must remain.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single { it.operation?.isBroadcast == true }
        // Delivers the alarm's saved intent to WidgetAlarmReceiver as the system would when the
        // alarm fires.
        AndroidHost.deliver(WidgetAlarmReceiver(), shadowOf(alarm.operation).savedIntent)
        AndroidHost.finishRunningWork()
        // The alarm's background work is finished first, then two queued tasks run before the
        // texts are read.
        AndroidHost.runQueued(2)
        assertEquals(listOf("Denver", "72°", "H:80°  L:55°"), texts(strip))
    }

    @Test
    fun staleDataIsFetchedAgainForTheStoredLocation() {
        val root = folder.root
        // Writes body to root/path and creates the parent folders, so a request's host and path
        // map to a file.
        fun file(path: String, body: String) = File(root, path).apply { parentFile.mkdirs() }.writeText(body)
        // 64.4 is shown as 64°, and the wind fields give the medium widget its NW 9 mph.
        file(
            "api.open-meteo.com/v1/forecast",
            """{"current":{"temperature_2m":64.4,"relative_humidity_2m":30,"weather_code":3,
              "wind_speed_10m":9,"wind_gusts_10m":14,"wind_direction_10m":315}}"""
        )
        // The coordinates in the path match the Boulder location stored below; the answer points
        // to the forecast file written next.
        file(
            "api.weather.gov/points/40.01,-105.27",
            """{"properties":{"timeZone":"America/Denver",
              "forecast":"https://api.weather.gov/gridpoints/BOU/54,74/forecast"}}"""
        )
        // Today's date in Denver time, so both periods fall on the current day and show as Today
        // with 81° and 57°.
        val today = LocalDate.now(ZoneId.of("America/Denver"))
        file(
            "api.weather.gov/gridpoints/BOU/54,74/forecast",
            """{"properties":{"periods":[
              {"startTime":"${today}T06:00:00-06:00","isDaytime":true,"temperature":81,"shortForecast":"Sunny"},
              {"startTime":"${today}T18:00:00-06:00","isDaytime":false,"temperature":57,"shortForecast":"Clear"}]}}"""
        )
        // Served only after all files are written.
        LocalWebServices.serve(root)
        // Selects Open-Meteo as the provider for current conditions.
        js.setItem("widgetAppPreferences", """{"weatherProvider":"open-meteo"}""")

        val small = place(WeatherWidgetReceiver(), 170, 170)
        val medium = place(WeatherWidgetMediumReceiver(), 300, 150)
        val strip = place(WeatherWidgetStripReceiver(), 320, 48)
        for (id in listOf(small, medium, strip)) {
            // The configuration screen's location, and data from an hour ago.
            WidgetDataModule.setLocationData(
                app, "widget_${id}_location",
                """{"id":"saved","name":"Boulder","latitude":40.01,"longitude":-105.27,"isCurrent":false}"""
            )
            // Data an hour old with temp 50, so the asserted 64° can only have come from a new
            // fetch.
            js.setItem("widget_${id}_data", weatherJson(updated = Instant.now().minusSeconds(3600), temp = 50))
        }
        AndroidHost.updateWidgets(WeatherWidgetReceiver(), WeatherWidgetReceiver.ACTION_UPDATE_WIDGET, small)
        AndroidHost.updateWidgets(WeatherWidgetMediumReceiver(), WeatherWidgetMediumReceiver.ACTION_UPDATE_WIDGET, medium)
        AndroidHost.updateWidgets(WeatherWidgetStripReceiver(), WeatherWidgetStripReceiver.ACTION_UPDATE_WIDGET, strip)

        // Boulder comes from the stored location, not from the Denver snapshot, so the fetch used
        // the configured place.
        assertEquals(listOf("Boulder", "64°", "Overcast", "H:81°", "L:57°"), texts(small))
        // No hourly periods came, so the medium widget lists the days instead.
        assertEquals(
            listOf("Boulder", "64°", "Overcast", "Feels 64°F", "NW 9 mph", "Today", "81°", "57°"),
            texts(medium)
        )
        assertEquals(listOf("Boulder", "64°", "H:81°  L:57°"), texts(strip))
        // The fetched result is also written back under the widget's data key, replacing the temp
        // 50 snapshot.
        val stored = JSONObject(WidgetDataModule.getWidgetData(app, "widget_${strip}_data")!!)
        assertEquals(64, stored.getJSONObject("current").getInt("temperature"))
    }
}
