/*
 * WidgetConfigurationActivity is launched as the host would launch it, and the resulting saves are
 * checked. configure builds the activity from a configure intent that may carry a widget id, then
 * runs it through setup and one queued task. Extension helpers type into the search field, read
 * the listed options, tap a row, find a radio button by label prefix and wait for the screen to
 * finish. Saved choices are read back through AdaptiveWeatherRepository by storage kind, or
 * through RadarWidgetRepository. LocalWebServices.requests records the requested URLs, so a test
 * can check which lookups were made and in what order.
 */
package com.dorvevan.wiseweather

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetReceiver
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetRepository
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherRepository
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherWidgetConfig
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.WeatherGlanceStorageKind
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import webservices.LocalWebServices

/**
 * WidgetConfigurationActivity as the widget host opens it (APPWIDGET_CONFIGURE with the id of a
 * widget placed on the host, so the screen detects the widget's kind), with Open-Meteo geocoding
 * served by the stand-in from src/test/resources/webservices.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetConfigurationTest {
    /**
     * A per-test folder, used only when a test has to serve answers other than the fixed
     * resources.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = AndroidHost.application()

    init {
        // Runs for each test instance, so every test starts with the fixed geocoding answers
        // served.
        LocalWebServices.serve(File("src/test/resources/webservices"))
    }

    /**
     * A null id leaves the extra out of the intent, which is the case the canceled test needs.
     */
    private fun configure(id: Int?): WidgetConfigurationActivity {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        id?.let { intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) }
        // setup drives the activity to resumed; one queued task then runs so work posted during
        // startup is done before the test looks.
        return Robolectric.buildActivity(WidgetConfigurationActivity::class.java, intent).setup().get()
            .also { AndroidHost.runQueued(1) }
    }

    private fun placeAndConfigure(receiver: BroadcastReceiver, w: Int, h: Int): Pair<Int, WidgetConfigurationActivity> {
        val id = AndroidHost.placeWidget(receiver, w, h)
        return id to configure(id)
    }

    /**
     * The !! fails at once if the current layout lacks the view.
     */
    private fun <T : View> WidgetConfigurationActivity.view(id: Int): T = findViewById<T>(id)!!

    private fun WidgetConfigurationActivity.search(text: String) {
        view<EditText>(R.id.search_input).setText(text)
        // Runs two queued tasks after the text change, so work posted by that change runs before
        // the caller checks.
        AndroidHost.runQueued(2)
    }

    private fun WidgetConfigurationActivity.results(): List<String> {
        val list = view<ListView>(R.id.location_list)
        // Each adapter item is cast to LocationOption; any other item type fails the cast.
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as WidgetConfigurationActivity.LocationOption).name }
    }

    private fun WidgetConfigurationActivity.tapResult(position: Int) {
        val list = view<ListView>(R.id.location_list)
        // Clicks by position with no row view, which reaches the list's item click listener.
        list.performItemClick(null, position, position.toLong())
    }

    private fun WidgetConfigurationActivity.radio(label: String): RadioButton {
        val group = view<RadioGroup>(R.id.background_style_group)
        // single fails unless exactly one button's text starts with label.
        return (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.single { it.text.startsWith(label) }
    }

    /** Runs the screen's save until it finishes; returns its result code. */
    private fun WidgetConfigurationActivity.finished(id: Int): Int {
        // Runs up to 30 queued tasks one at a time and stops as soon as the screen is finishing.
        repeat(30) { if (!isFinishing) AndroidHost.runQueued(1) }
        assertTrue(isFinishing)
        val result = shadowOf(this)
        if (result.resultCode == Activity.RESULT_OK) {
            // A successful result must echo the widget id; -1 as the default makes a missing extra
            // fail.
            assertEquals(id, result.resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
        return result.resultCode
    }

    @Test
    fun withoutWidgetIdFinishesCanceled() {
        val screen = configure(null)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }

    @Test
    fun searchOrdersByPopulationAndTapSavesFixedSquareConfig() {
        val (id, screen) = placeAndConfigure(FixedSquareWeatherWidgetReceiver(), 110, 110)
        // The fixed square widget has no forecast type choice.
        assertEquals(View.GONE, screen.view<View>(R.id.forecast_type_group).visibility)

        // Three characters don't search yet.
        screen.search("Tor")
        // No request to the geocoding host was made for a three-character query.
        assertTrue(LocalWebServices.requests.none { it.startsWith("geocoding-api.open-meteo.com") })
        assertEquals(View.GONE, screen.view<View>(R.id.location_list).visibility)
        // US, then Canada; one list ordered by population.
        screen.search("Toronto")
        // Keeps the text after the last '&', so countryCode has to be the last query parameter for
        // this to match.
        assertEquals(
            listOf("countryCode=US", "countryCode=CA"),
            LocalWebServices.requests.filter { it.startsWith("geocoding-api") }.map { it.substringAfterLast('&') }
        )
        // Canada's Toronto is listed first even though the US lookup ran first, because the merged
        // list is ordered by population.
        assertEquals(listOf("Toronto, ON", "Toronto, OH", "Toronto, KS"), screen.results())

        screen.view<RadioGroup>(R.id.background_style_group).check(R.id.background_transparent)
        // Tapping a result saves at once, with no separate Save step.
        screen.tapResult(0)
        assertEquals(Activity.RESULT_OK, screen.finished(id))
        // updatedAtEpochMs is zeroed on both sides, so only the chosen fields are compared; hourly
        // is saved although no forecast type was offered.
        assertEquals(
            AdaptiveWeatherWidgetConfig("search_CA_6167865", "Toronto", 43.70643, -79.39864, false, "transparent", "hourly", 0),
            AdaptiveWeatherRepository.loadConfig(app, id, WeatherGlanceStorageKind.FIXED_SQUARE)!!.copy(updatedAtEpochMs = 0)
        )
    }

    @Test
    fun searchThatNoServiceAnswersShowsTheFailure() {
        val (_, screen) = placeAndConfigure(FixedSquareWeatherWidgetReceiver(), 110, 110)
        // Both country lookups get a page that isn't JSON.
        File(tmp.newFolder("geocoding-api.open-meteo.com", "v1"), "search").writeText("<html>Service Unavailable</html>")
        // Replaces the fixed resources for the rest of this test.
        LocalWebServices.serve(tmp.root)
        screen.search("Toronto")
        AndroidHost.runQueued()
        // The failure is reported by a toast; afterwards neither the loading view nor the error
        // view is left showing.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Search failed: "))
        assertEquals(View.GONE, screen.view<View>(R.id.loading_view).visibility)
        assertEquals(View.GONE, screen.view<View>(R.id.error_view).visibility)
    }

    @Test
    fun currentLocationSavesFixedStripConfig() {
        val (id, screen) = placeAndConfigure(FixedStripWeatherWidgetReceiver(), 250, 40)
        // Grants the permission and sets a last known GPS fix, so the button can use that
        // position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.0814; longitude = -81.519 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)

        // Tapping the button saves directly with the fix's coordinates.
        screen.view<Button>(R.id.use_current_location_button).performClick()
        assertEquals(Activity.RESULT_OK, screen.finished(id))
        val config = AdaptiveWeatherRepository.loadConfig(app, id, WeatherGlanceStorageKind.FIXED_STRIP)!!
        assertEquals(listOf("current_location", "Current Location", true), listOf(config.locationId, config.locationName, config.isCurrent))
        assertEquals(41.0814 to -81.519, config.latitude to config.longitude)
    }

    @Test
    fun backgroundStyleAndForecastTypeSavedForExistingConfig() {
        val id = AndroidHost.placeWidget(FixedMediumHourlyWeatherWidgetReceiver(), 250, 110)
        val kind = WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY
        val existing = AdaptiveWeatherWidgetConfig("saved", "Akron", 41.0814, -81.519, false, "transparent", "daily")
        // Saved before the screen opens, so the screen starts from an existing config.
        AdaptiveWeatherRepository.saveConfig(app, id, existing, kind)

        val screen = configure(id)
        // The stored choices are shown, and Save is offered without choosing a location again.
        assertEquals(R.id.background_transparent, screen.view<RadioGroup>(R.id.background_style_group).checkedRadioButtonId)
        assertEquals(R.id.forecast_type_daily, screen.view<RadioGroup>(R.id.forecast_type_group).checkedRadioButtonId)
        screen.view<RadioGroup>(R.id.background_style_group).check(R.id.background_colored)
        screen.view<RadioGroup>(R.id.forecast_type_group).check(R.id.forecast_type_hourly)
        // With a config already present, Save works without choosing a location again.
        screen.view<Button>(R.id.save_button).performClick()

        assertEquals(Activity.RESULT_OK, screen.finished(id))
        val saved = AdaptiveWeatherRepository.loadConfig(app, id, kind)!!
        // Only the background style and the forecast type differ from the stored config.
        assertEquals(existing.copy(backgroundStyle = "colored", forecastType = "hourly", updatedAtEpochMs = 0), saved.copy(updatedAtEpochMs = 0))
    }

    @Test
    fun radarZoomIsKeptInTheSavedConfig() {
        val (id, screen) = placeAndConfigure(RadarWidgetReceiver(), 110, 110)
        // The header names the widget kind detected from the placed receiver.
        assertEquals("Configure Radar Widget", screen.view<TextView>(R.id.header_title).text)
        assertTrue(screen.radio("Regional").isChecked)
        // Close is saved as a span of 65,000 meters.
        screen.radio("Close").isChecked = true
        screen.search("Toronto")
        screen.tapResult(0)

        assertEquals(Activity.RESULT_OK, screen.finished(id))
        assertEquals(
            RadarWidgetRepository.Config("Toronto", 43.70643, -79.39864, false, 65_000.0),
            RadarWidgetRepository.loadConfig(app, id)
        )
        // The save renders the widget at once for that place and zoom.
        RadarWidgetRepository.loadSnapshot(app, id)!!.let {
            // The snapshot stored for the widget already has the chosen place and span right after
            // the save.
            assertEquals("Toronto" to 65_000.0, it.locationName to it.spanMeters)
        }

        // Reopened, the saved zoom is chosen; Done keeps the place with a new zoom.
        val again = configure(id)
        assertTrue(again.radio("Close").isChecked)
        // Far is saved as a span of 650,000 meters.
        again.radio("Far").isChecked = true
        again.view<Button>(R.id.save_button).let {
            // The button reads Done when the widget already has a config.
            assertEquals("Done", it.text)
            it.performClick()
        }
        assertEquals(Activity.RESULT_OK, again.finished(id))
        // A zero tolerance, so the span must match exactly.
        assertEquals(650_000.0, RadarWidgetRepository.loadConfig(app, id)!!.spanMeters, 0.0)
    }

    @Test
    fun spaceWeatherBackgroundIsSavedForTheWidget() {
        val (id, screen) = placeAndConfigure(SpaceWeatherWidgetReceiver(), 110, 110)
        assertEquals("Configure Space Weather Widget", screen.view<TextView>(R.id.header_title).text)
        // Space weather has no location search.
        assertEquals(View.GONE, screen.view<View>(R.id.search_input).visibility)
        // KP Nebula is preselected when nothing is saved.
        assertTrue(screen.radio("KP Nebula").isChecked)
        screen.radio("Aurora").isChecked = true
        screen.view<Button>(R.id.save_button).performClick()
        assertEquals(Activity.RESULT_OK, screen.finished(id))

        // Reopening shows the saved Aurora choice.
        assertTrue(configure(id).radio("Aurora").isChecked)
    }
}
