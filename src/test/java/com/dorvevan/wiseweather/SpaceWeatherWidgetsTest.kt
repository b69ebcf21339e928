/*
 * Drives the small and medium space-weather widgets through their receivers on the Robolectric
 * widget host and checks the texts, bars and background colour they draw. The lazy swpc copies the
 * shared fixtures into the temporary folder and serves that copy, so a test can rewrite the
 * K-index or forecast file between redraws with serveKp and serveForecast. The update helper ends
 * the widget's session before delivering an action and then runs queued work, so the assertions
 * that follow see the new drawing. views, background and metrics flatten the host's view tree and
 * build the expected text lists, and the last test calls the Kp label, colour and format functions
 * directly.
 */
package com.dorvevan.wiseweather

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.facebook.react.bridge.BridgeReactContext
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import webservices.LocalWebServices

/**
 * SpaceWeatherWidget and SpaceWeatherWidgetMedium on the widget host, through their receivers,
 * with NOAA SWPC answered by the stand-in from the shared fixtures (KP 5.33, Bz -7.84,
 * 512.8 km/s, 6.27 p/cm³) or from a copy a test changes.
 */
@RunWith(RobolectricTestRunner::class)
class SpaceWeatherWidgetsTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = AndroidHost.application()
    /**
     * The block runs on first access only, which is why several tests name swpc as a bare
     * statement before placing a widget; a test that never touches it serves whatever else it
     * chose.
     */
    private val swpc by lazy {
        File("src/test/resources/webservices").copyRecursively(folder.root)
        LocalWebServices.serve(folder.root)
        File(folder.root, "services.swpc.noaa.gov")
    }

    /**
     * Replaces the K-index product with a single reading, so the next fetch sees only this value;
     * 7.0, for example, later shows as "7", "G3", "Strong".
     */
    private fun serveKp(kp: Double) = File(swpc, "products/noaa-planetary-k-index.json")
        .writeText("""[{"time_tag":"2025-12-29T00:00:00","Kp":$kp}]""")

    /** A 3-day forecast starting today (UTC): one line per 3-hour period, one column per day. */
    private fun serveForecast(days: List<List<Double>>) {
        // The rows start with a period label such as "03-06UT"; the end hour is taken mod 24, so
        // the last row reads "21-00UT". Each day then adds one ten-character column with two
        // decimals, and the header lists three dates from today, joined by four spaces.
        val day = DateTimeFormatter.ofPattern("MMM dd", Locale.US)
        val today = LocalDate.now(ZoneOffset.UTC)
        val rows = (0 until 8).joinToString("\n") { p ->
            "%02d-%02dUT    ".format(p * 3, (p * 3 + 3) % 24) + days.joinToString("") { "%10.2f".format(Locale.US, it[p]) }
        }
        File(swpc, "text/3-day-geomag-forecast.txt").writeText(
            ":Product: Geomagnetic Forecast\nNOAA Kp index forecast\n            " +
                (0L..2L).joinToString("    ") { today.plusDays(it).format(day) } + "\n" + rows + "\n"
        )
    }

    /** The medium shows 8 periods from the current UTC one (or the one before, just past a change). */
    private fun assertBars(days: List<List<Double>>, shown: List<String>) {
        // Flattens the three days into 24 consecutive periods and drops those already past today.
        // At 07:00 UTC, hour / 3 = 2, so the bars start at day one's third period. Each Kp is
        // paired with "Now" for the first bar and "3h" to "21h" for the rest.
        fun bars(time: LocalTime) = days.flatten().drop(time.hour / 3).take(8)
            .flatMapIndexed { i, kp -> listOf(formatKPValue(kp), if (i == 0) "Now" else "${i * 3}h") }
        val now = LocalTime.now(ZoneOffset.UTC)
        // If the shown bars match the period of half a minute ago, nothing more is asserted;
        // otherwise they must match the current period, so a render just before a 3-hour change
        // still passes.
        if (shown != bars(now.minusSeconds(30))) assertEquals(bars(now), shown)
    }

    private fun update(receiver: BroadcastReceiver, action: String, id: Int) {
        AndroidHost.endWidgetSession(id)
        AndroidHost.deliver(receiver, Intent(action))
        AndroidHost.runQueued()
    }

    /**
     * Pre-order listing: a parent comes before its children, and a view that is not a ViewGroup
     * yields only itself.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * The colour comes from the first view in that order with a ColorDrawable background;
     * firstNotNullOf throws if no view has one.
     */
    private fun background(id: Int) =
        views(AndroidHost.widgetView(id)!!).firstNotNullOf { (it.background as? ColorDrawable)?.color }

    /**
     * Fourteen texts when kp has three entries. The wind header differs by size ("Speed" or
     * "Wind"), and the fixture readings show rounded: 512.8 km/s as "512", Bz -7.84 as "-7.8",
     * density 6.27 as "6.3".
     */
    private fun metrics(kp: List<String>, wind: String) =
        listOf("Space Weather", "KP INDEX") + kp + listOf(wind, "512", "km/s", "Bz", "-7.8", "nT", "Density", "6.3", "p/cm³")

    @Test
    fun smallWidgetShowsServedDataAndRedrawsOnItsUpdateAction() {
        swpc
        val id = AndroidHost.placeWidget(SpaceWeatherWidgetReceiver(), 170, 170)
        // Placement alone fetches all four products, the forecast included, even for the small
        // size.
        assertEquals(metrics(listOf("5+", "G1", "Minor"), "Speed"), AndroidHost.widgetTexts(id))
        assertTrue(
            LocalWebServices.requests.containsAll(
                listOf("products/noaa-planetary-k-index.json", "json/rtsw/rtsw_mag_1m.json", "json/rtsw/rtsw_wind_1m.json",
                    "text/3-day-geomag-forecast.txt").map { "services.swpc.noaa.gov/$it" }
            )
        )

        serveKp(7.0)
        update(SpaceWeatherWidgetReceiver(), SpaceWeatherWidgetReceiver.ACTION_UPDATE_WIDGET, id)
        assertEquals(metrics(listOf("7", "G3", "Strong"), "Speed"), AndroidHost.widgetTexts(id))
    }

    @Test
    fun mediumWidgetShowsForecastBarsAndItsRefreshIconForcesANewForecast() {
        // Day one rises by a third per period (1.0, 1.33, … 3.33), day two stays at 4.0 and day
        // three at 2.0, so the expected bars depend on the current UTC period.
        val first = listOf(List(8) { 1.0 + it / 3.0 }, List(8) { 4.0 }, List(8) { 2.0 })
        serveForecast(first)
        val id = AndroidHost.placeWidget(SpaceWeatherWidgetMediumReceiver(), 300, 150)
        val shown = AndroidHost.widgetTexts(id)!!
        // Fourteen metric texts plus the forecast header; everything after them is the bar texts.
        assertEquals(metrics(listOf("5+", "G1", "Minor"), "Wind") + "24h Forecast", shown.take(15))
        assertBars(first, shown.drop(15))

        // A forecast under 30 minutes old is kept on the UPDATE action (K-index and wind are fetched).
        val second = listOf(List(8) { 6.0 }, List(8) { 7.33 }, List(8) { 8.67 })
        serveForecast(second)
        serveKp(3.0)
        update(SpaceWeatherWidgetMediumReceiver(), SpaceWeatherWidgetMediumReceiver.ACTION_UPDATE_WIDGET, id)
        // Kp 3.0 reads "3", "Unsettled", with no G-scale text, so the metrics are one text shorter
        // and the bars now start at index 14. The bars still match the first forecast.
        assertEquals(listOf("3", "Unsettled"), AndroidHost.widgetTexts(id)!!.subList(2, 4))
        assertBars(first, AndroidHost.widgetTexts(id)!!.drop(14))

        // The refresh icon stores forceRefreshSpaceWeatherTimestamp and sends the UPDATE action.
        AndroidHost.endWidgetSession(id)
        // Because views lists parents first, the last clickable view whose subtree holds the
        // "Refresh" description is the innermost clickable wrapper of the icon.
        views(AndroidHost.widgetView(id)!!)
            .last { it.hasOnClickListeners() && views(it).any { v -> v.contentDescription == "Refresh" } }.performClick()
        AndroidHost.runQueued()
        // Only the forced refresh brings the second forecast in. Afterwards the stored force
        // timestamp equals the one the widget recorded as processed.
        assertBars(second, AndroidHost.widgetTexts(id)!!.drop(14))
        assertEquals(
            WidgetDataModule.getWidgetData(app, "forceRefreshSpaceWeatherTimestamp")!!.toDouble(),
            WidgetDataModule.getWidgetData(app, "spaceWeather_lastProcessedForceRefreshTimestamp")!!.toDouble(),
            0.0
        )
    }

    @Test
    fun nonProSubscriptionShowsTheLockWall() {
        swpc
        // Writes the subscription status through the same module setItem the JS side uses, before
        // either widget is placed.
        WidgetDataModule(BridgeReactContext(app)).setItem(WidgetSubscriptionReader.KEY_SUBSCRIPTION_STATUS, """{"isPro":false}""")
        val small = AndroidHost.placeWidget(SpaceWeatherWidgetReceiver(), 170, 170)
        val medium = AndroidHost.placeWidget(SpaceWeatherWidgetMediumReceiver(), 300, 150)
        for (id in listOf(small, medium)) {
            // Each size shows only the escaped symbol and the upgrade line, with no readings.
            assertEquals(listOf("\uD83D\uDD12", "Upgrade to Pro to use this widget"), AndroidHost.widgetTexts(id))
        }
    }

    @Test
    fun unansweredServicesShowQuietWithoutReadings() {
        // The temporary root is empty here, so every request to the weather services gets a 404.
        LocalWebServices.serve(folder.root)
        val small = AndroidHost.placeWidget(SpaceWeatherWidgetReceiver(), 170, 170)
        val medium = AndroidHost.placeWidget(SpaceWeatherWidgetMediumReceiver(), 300, 150)
        // With no answers, Kp falls to 0 ("Quiet") and each reading shows "--". The medium size
        // also drops the unit labels and shows "No forecast" instead of bars.
        assertEquals(
            listOf("Space Weather", "KP INDEX", "0", "Quiet", "Speed", "--", "km/s", "Bz", "--", "nT", "Density", "--", "p/cm³"),
            AndroidHost.widgetTexts(small)
        )
        assertEquals(
            listOf("Space Weather", "KP INDEX", "0", "Quiet", "Wind", "--", "Bz", "--", "Density", "--", "24h Forecast", "No forecast"),
            AndroidHost.widgetTexts(medium)
        )
    }

    @Test
    fun backgroundSavedOnTheConfigurationScreenReachesTheWidget() {
        swpc
        val id = AndroidHost.placeWidget(SpaceWeatherWidgetReceiver(), 170, 170)
        // Before any configuration the widget uses the KP Nebula colour, computed for the
        // fixtures' Kp of 5.33.
        val nebula = getSpaceWeatherBackgroundColor(SpaceWeatherBackgroundOption.KP_NEBULA, 5.33).getColor(app).toArgb()
        assertEquals(nebula, background(id))

        // Each call builds a new configuration screen for this widget id, takes it through setup
        // and runs queued work, so a later call reads back what was saved.
        fun configure(): Activity = Robolectric.buildActivity(
            WidgetConfigurationActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ).setup().get().also { AndroidHost.runQueued(2) }
        fun options(screen: Activity) = views(screen.findViewById<RadioGroup>(R.id.background_style_group)!!)
            .filterIsInstance<RadioButton>()
        // single throws unless exactly one option is checked, so this also asserts that the group
        // holds one selection.
        fun checked(screen: Activity) = options(screen).single { it.isChecked }.text.toString()

        val screen = configure()
        assertEquals("KP Nebula", checked(screen))
        options(screen).first { it.text == "Deep Space" }.performClick()
        screen.findViewById<Button>(R.id.save_button)!!.performClick()
        AndroidHost.runQueued()

        // Saving finishes the screen with RESULT_OK, redraws the widget in the Deep Space colour,
        // and a fresh screen shows Deep Space checked.
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val deepSpace = getSpaceWeatherBackgroundColor(SpaceWeatherBackgroundOption.DEEP_SPACE, 5.33).getColor(app).toArgb()
        assertEquals(deepSpace, background(id))
        assertEquals("Deep Space", checked(configure()))
    }

    @Test
    fun kpColourSeverityAndFormatRules() {
        // Expected colours as Compose values, compared with what getKpColor returns.
        val green = Color(0xFF92D050)
        val yellow = Color(0xFFF6EB14)
        val red = Color(0xFFFF0000)
        // NOAA's Kp thirds: 4.67 (5-) is G1, 6.67 (7-) is G3, 9.0 is G5.
        val rules = mapOf(
            0.0 to ("Quiet" to green), 2.67 to ("Unsettled" to green), 3.67 to ("Active" to green),
            4.33 to ("Active" to green), 4.67 to ("G1 Minor" to yellow), 5.67 to ("G2 Moderate" to yellow),
            6.67 to ("G3 Strong" to red), 7.67 to ("G4 Severe" to red), 9.0 to ("G5 Extreme" to red),
        )
        // Kp 4.33 is still Active and green; 4.67 is the first yellow G1, and 6.67 is the first
        // red level.
        rules.forEach { (kp, expected) -> assertEquals("Kp $kp", expected, getKpSeverityLabel(kp) to getKpColor(kp)) }

        // The current Kp rounds to the nearest third; the forecast bars bucket the fraction.
        assertEquals(listOf("4", "4+", "5-", "5-", "9"), listOf(4.1, 4.33, 4.67, 4.8, 9.0).map { formatKpValue(it) })
        // Both forms agree on 4.1, 4.33 and 4.67. The bar form turns 5.67 into "6-" and 8.67 into
        // "9-", while the current form keeps 9.0 as "9".
        assertEquals(listOf("4", "4+", "5-", "6-", "9-"), listOf(4.1, 4.33, 4.67, 5.67, 8.67).map { formatKPValue(it) })
        // Bar colours change at other points than getKpColor: 4.0 is already yellow here, 5.33 and
        // 7.67 take two in-between shades, and 8.0 is red.
        assertEquals(
            listOf(Color(0xFF92D050), Color(0xFFF6EB14), Color(0xFFFFC800), Color(0xFFFF9600), Color(0xFFFF0000)),
            listOf(3.67, 4.0, 5.33, 7.67, 8.0).map { getKPBarColor(it) }
        )
    }
}
