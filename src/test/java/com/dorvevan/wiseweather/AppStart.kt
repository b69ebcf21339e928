/*
 * Runs the whole app once under Robolectric and prints what each part shows instead of asserting
 * on it. After the fixture web services start, it boots the application and the React bridge, then
 * takes each widget family in turn. For each family it places the widgets on the host, stores
 * their data the way JS would (through WidgetDataModule or AdaptiveWeatherRepository), sends an
 * update broadcast or reload call, drains queued work and prints the widget texts. It then drives
 * the configuration activity for a radar widget, places the space weather widgets, toggles the
 * persistent temperature notification and hands a critical push message to the messaging service.
 * The steps share AndroidHost, the stored widget data and one notification manager, so their order
 * matters.
 */
package com.dorvevan.wiseweather

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetReceiver
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetRepository
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherRepository
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherWidgetConfig
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.WeatherGlanceStorageKind
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import webservices.LocalWebServices

/**
 * The start (scripts/start.sh), not a test: runs the app as Android would — MainApplication from
 * the manifest, the native modules from its package list with one bridge call, each widget placed
 * on the widget host and updated through its receiver, and the configuration screen — and prints
 * what it shows. The web services answer from src/test/resources/webservices.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    /** A Promise that prints how a @ReactMethod call settled. */
    private fun printing(call: String) = AndroidHost.promise { println("  $call -> $it") }

    /** A WidgetWeatherData snapshot as JS stores it under widget_<id>_data. */
    private val denver = """{"lastUpdate":"${Instant.now()}","hazard":"Wind Advisory",
        "location":{"name":"Denver","latitude":39.74,"longitude":-104.99},"isDaytime":true,
        "current":{"temperature":72,"temperatureC":22,"feelsLike":70,"condition":"Partly Cloudy",
          "icon":"partly-cloudy","humidity":40,"windSpeed":8,"windDirection":"NW"},
        "displayTemps":{"high":80,"low":55,"highLabel":"High","lowLabel":"Tonight"},
        "forecast":[{"date":"2099-01-05T12:00:00Z","dayOfWeek":"Mon","high":80,"low":55,
          "condition":"Sunny","icon":"sunny","precipChance":10}],
        "hourly":[{"time":"2099-01-05T21:00:00Z","hourLabel":"3 PM","temperature":75,
          "condition":"Sunny","icon":"sunny","precipChance":5,"windSpeed":6,"windDirection":"W"}]}"""

    /**
     * Prints the texts AndroidHost.widgetTexts reads for the widget id under a label. A null
     * result prints as "null" rather than failing, so a widget that drew nothing still shows up in
     * the output.
     */
    private fun show(label: String, id: Int) = println("  $label: ${AndroidHost.widgetTexts(id)}")

    @Test
    fun start() {
        // The fixtures are served before the application starts, so any request made during
        // start-up or a widget update is answered from this folder.
        LocalWebServices.serve(File("src/test/resources/webservices"))
        val app = AndroidHost.application()
        println("Started ${app.javaClass.name} (${app.packageName})")

        val bridge = AndroidHost.reactBridge()
        // The UI manager is left out, so the printed names are the same set AppStartTest checks.
        println("Native modules: ${(bridge.modules - bridge.uiManager).joinToString { it.name }}")
        // The promise prints how isWidgetSupported settled; nothing later depends on the answer.
        bridge.module<WidgetDataModule>().isWidgetSupported(printing("WidgetDataManager.isWidgetSupported"))

        println("Weather widgets (WidgetDataManager.setItem stores their data, as JS does):")
        val js = bridge.module<WidgetDataModule>()
        // Each entry becomes a label, a receiver and the widget id the host assigns when it places
        // the widget at that size. WeatherWidgetReceiver is placed three times, so one receiver
        // class backs several ids.
        val v1 = listOf(
            Triple("WeatherWidget 280x90", WeatherWidgetReceiver(), 280 to 90),
            Triple("WeatherWidget 170x170", WeatherWidgetReceiver(), 170 to 170),
            Triple("WeatherWidget 230x230", WeatherWidgetReceiver(), 230 to 230),
            Triple("WeatherWidgetMedium 300x150", WeatherWidgetMediumReceiver(), 300 to 150),
            Triple("WeatherWidgetStrip 320x48", WeatherWidgetStripReceiver(), 320 to 48),
        ).map { (label, receiver, size) -> Triple(label, receiver, AndroidHost.placeWidget(receiver, size.first, size.second)) }
        // This first pass shows what each widget draws before any data exists for it.
        v1.forEach { (label, _, id) -> show("$label, no data", id) }
        // Writes the same Denver snapshot under each id's widget_<id>_data key through the bridge
        // module. It then ends that widget's session so the broadcasts below can start a new one.
        v1.forEach { (_, _, id) -> js.setItem("widget_${id}_data", denver); AndroidHost.endWidgetSession(id) }
        // There is one ACTION_UPDATE_WIDGET per receiver class, not per widget: the three
        // WeatherWidgetReceiver ids share a single broadcast.
        listOf(
            WeatherWidgetReceiver() to WeatherWidgetReceiver.ACTION_UPDATE_WIDGET,
            WeatherWidgetMediumReceiver() to WeatherWidgetMediumReceiver.ACTION_UPDATE_WIDGET,
            WeatherWidgetStripReceiver() to WeatherWidgetStripReceiver.ACTION_UPDATE_WIDGET,
        ).forEach { (receiver, action) -> AndroidHost.deliver(receiver as BroadcastReceiver, Intent(action)) }
        // Drains the main looper so the updates the broadcasts queued are drawn before the texts
        // are read.
        AndroidHost.runQueued()
        v1.forEach { (label, _, id) -> show(label, id) }

        // Glance sessions on a device end after 45 s; these end now, so later widgets get theirs.
        v1.forEach { (_, _, id) -> AndroidHost.endWidgetSession(id) }

        println("Adaptive widgets (JS stores their config and snapshot with WidgetDataManager.setItem):")
        // Two adaptive widgets from the same receiver, one square and one strip-shaped.
        val adaptive = listOf(170 to 170, 320 to 48).map { (w, h) ->
            "AdaptiveWeatherWidget ${w}x$h" to AndroidHost.placeWidget(AdaptiveWeatherWidgetReceiver(), w, h)
        }
        // Printed before any config or snapshot is stored, hence the loading label.
        adaptive.forEach { (label, id) -> show("$label, loading", id) }
        // Each id gets a config naming Denver and a snapshot wrapping the same Denver data, with
        // fetchedAtEpochMs set to now. Both are stored through setItem under adaptive_widget_<id>_
        // keys, and the session then ends so the refresh below can redraw.
        adaptive.forEach { (_, id) ->
            js.setItem("adaptive_widget_${id}_config",
                """{"locationId":"den","locationName":"Denver","latitude":39.74,"longitude":-104.99,"isCurrent":false,"backgroundStyle":"colored"}""")
            js.setItem("adaptive_widget_${id}_snapshot",
                """{"backgroundStyle":"colored","fetchedAtEpochMs":${System.currentTimeMillis()},"weatherData":$denver}""")
            AndroidHost.endWidgetSession(id)
        }
        // A single ACTION_REFRESH_WIDGET broadcast to the adaptive receiver is the only trigger
        // for both ids.
        AndroidHost.deliver(AdaptiveWeatherWidgetReceiver(), Intent(AdaptiveWeatherWidgetReceiver.ACTION_REFRESH_WIDGET))
        AndroidHost.runQueued()
        adaptive.forEach { (label, id) -> show(label, id); AndroidHost.endWidgetSession(id) }

        println("Fixed widgets, configured for Chicago as the configuration screen saves them:")
        // The config is built positionally, matching the locationId, locationName, latitude,
        // longitude and isCurrent fields of the adaptive JSON above; copy() below sets
        // forecastType per widget.
        val chicago = AdaptiveWeatherWidgetConfig("chi", "Chicago", 41.88, -87.63, false)
        // Each entry pairs a label, the placed id and the storage kind its config is saved under.
        // The two medium hourly widgets differ only in the forecastType taken from their labels.
        val fixed = listOf(
            Triple("FixedSquareWeatherWidget 110x110", AndroidHost.placeWidget(FixedSquareWeatherWidgetReceiver(), 110, 110), WeatherGlanceStorageKind.FIXED_SQUARE),
            Triple("FixedStripWeatherWidget 320x48", AndroidHost.placeWidget(FixedStripWeatherWidgetReceiver(), 320, 48), WeatherGlanceStorageKind.FIXED_STRIP),
            Triple("FixedMediumHourlyWeatherWidget 360x118, hourly", AndroidHost.placeWidget(FixedMediumHourlyWeatherWidgetReceiver(), 360, 118), WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY),
            Triple("FixedMediumHourlyWeatherWidget 360x118, daily", AndroidHost.placeWidget(FixedMediumHourlyWeatherWidgetReceiver(), 360, 118), WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY),
        )
        fixed.forEach { (label, id, kind) ->
            show("$label, loading", id)
            // Only a config is saved, with no snapshot, so these widgets must fetch Chicago
            // weather themselves when refreshed. A label containing "daily" picks the daily
            // forecast type; any other label picks hourly.
            AdaptiveWeatherRepository.saveConfig(app, id, chicago.copy(forecastType = if ("daily" in label) "daily" else "hourly"), kind)
        }
        println("  (refreshed by WidgetDataManager.reloadAllWidgets)")
        // reloadAllWidgets only starts the refresh. finishRunningWork then lets the background
        // work fetch and store, and runQueued draws what that work queued on the main looper; this
        // order is needed before the texts are read.
        js.reloadAllWidgets(printing("WidgetDataManager.reloadAllWidgets"))
        AndroidHost.finishRunningWork()
        AndroidHost.runQueued()
        fixed.forEach { (label, id, _) -> show(label, id); AndroidHost.endWidgetSession(id) }

        println("Radar widget, configured on the configuration screen (search \"Toronto\", tap the first result):")
        // Placed before the configuration screen runs, so the first print shows the default
        // location.
        val radar = AndroidHost.placeWidget(RadarWidgetReceiver(), 110, 110)
        show("RadarWidget 110x110, before configuration (default location)", radar)
        // Opens the configuration screen as a launcher would, with ACTION_APPWIDGET_CONFIGURE and
        // the radar id; setup() takes it through create, start and resume.
        val screen = Robolectric.buildActivity(
            WidgetConfigurationActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, radar)
        ).setup().get()
        // One round lets the screen run what it queued on start before the header is read.
        AndroidHost.runQueued(1)
        println("  Screen: ${screen.findViewById<TextView>(R.id.header_title).text} | ${screen.findViewById<TextView>(R.id.header_subtitle).text}")
        // Types the query into the search box; two rounds then let the search answer and fill the
        // list.
        screen.findViewById<EditText>(R.id.search_input).setText("Toronto")
        AndroidHost.runQueued(2)
        val results = screen.findViewById<ListView>(R.id.location_list)
        // Each adapter item is a LocationOption, and only its name is printed.
        println("  Results: ${(0 until results.adapter.count).map { (results.adapter.getItem(it) as WidgetConfigurationActivity.LocationOption).name }}")
        // Taps position 0, the first result, passing no view.
        results.performItemClick(null, 0, 0)
        // Runs up to 30 single rounds, skipping each once the screen is finishing, to give it time
        // to save and close.
        repeat(30) { if (!screen.isFinishing) AndroidHost.runQueued(1) }
        // The shadow holds the result the screen set; -1 means the configuration was accepted.
        println("  Screen finished with result ${shadowOf(screen).resultCode} (RESULT_OK = -1)")
        AndroidHost.runQueued()
        show("RadarWidget 110x110", radar)
        // loadSnapshot is null when no radar snapshot was stored, and then nothing is copied.
        RadarWidgetRepository.loadSnapshot(app, radar)?.let {
            // Kept where it can be opened after the run: CARTO tiles, NOAA radar layer and the pin.
            val kept = File(it.imagePath).copyTo(File("target/radar-widget.png"), overwrite = true)
            println("  Rendered image: ${kept.absolutePath}")
        }

        println("Space weather widgets (NOAA SWPC):")
        // The space weather widgets get no stored data or broadcast here; what they show is
        // whatever placing them drew.
        show("SpaceWeatherWidget 170x170", AndroidHost.placeWidget(SpaceWeatherWidgetReceiver(), 170, 170))
        show("SpaceWeatherWidgetMedium 300x150", AndroidHost.placeWidget(SpaceWeatherWidgetMediumReceiver(), 300, 150))

        println("Persistent temperature notification (Springfield, IL):")
        // Notifications can be posted only after this grant.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The notification's location comes from the lastKnownDefaultLocation entry, written
        // directly rather than through the bridge.
        WidgetDataModule.setWidgetData(app, "lastKnownDefaultLocation", """{"latitude":39.78,"longitude":-89.65,"name":"Springfield, IL"}""")
        PersistentTemperatureController.setEnabled(app, true)
        // finishRunningWork and then runServices run what enabling set going, in that order,
        // before the notification is looked up.
        AndroidHost.finishRunningWork()
        AndroidHost.runServices()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Looked up by its fixed id; if none was posted, nothing prints.
        notifications.getNotification(PersistentTemperatureController.NOTIFICATION_ID)?.let {
            println("  ${it.extras.getString(Notification.EXTRA_TITLE)} | ${it.extras.getString(Notification.EXTRA_TEXT)}")
        }
        // Turned off again, with services run once more, so the change takes effect before the
        // push step.
        PersistentTemperatureController.setEnabled(app, false)
        AndroidHost.runServices()

        println("Push: a critical data message while the app is in the background:")
        // The app's only listed process is marked IMPORTANCE_CACHED, so the messaging service sees
        // the app as in the background.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo().apply {
                processName = app.packageName
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }
        ))
        // The service is created by Robolectric and called directly with a data-only message.
        // Every value is a string, including "true" for critical.
        Robolectric.buildService(WiseWeatherFirebaseMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("alerts@fcm").setData(mapOf(
                "critical" to "true", "alertId" to "42", "title" to "Tornado Warning", "body" to "Take shelter now."
            )).build()
        )
        // Filtering on the critical alert channel keeps the persistent temperature notification
        // out of this output.
        notifications.allNotifications.filter { it.channelId == CriticalAlertChannelManager.CHANNEL_ID }.forEach {
            println("  [${it.channelId}] ${it.extras.getString(Notification.EXTRA_TITLE)} | ${it.extras.getString(Notification.EXTRA_TEXT)}")
        }
    }
}
