package com.dorvevan.wiseweather

import android.app.Application
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.ApplicationStage
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * The parts of the host that Robolectric leaves out, done as Android does them for an installed
 * app: a native library folder (SoLoader.init in MainApplication.onCreate reads it), WorkManager
 * (started by androidx.startup's provider on a device), the widget host's installed providers
 * from the manifest, placing a widget, and delivering a broadcast to one receiver. Tests and the
 * start get the app here: MainApplication from the manifest, created on first use.
 */
object AndroidHost {
    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    private var nextWidgetId = 1
    private val placedSizes = mutableMapOf<Int, SizeF>()

    fun application(): Application {
        ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback { app, stage ->
            val info = app.applicationInfo
            if (stage == ApplicationStage.PRE_ON_CREATE && info.nativeLibraryDir == null) {
                info.nativeLibraryDir = File(info.dataDir, "lib").apply { mkdirs() }.path
            }
        }
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        installWidgetProviders(app)
        return app
    }

    /** The launcher's view of the manifest's widget receivers and their appwidget-provider xml. */
    private fun installWidgetProviders(app: Application) {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        manager.setAllowedToBindAppWidgets(true)
        val receivers = app.packageManager.queryBroadcastReceivers(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName),
            PackageManager.GET_META_DATA
        )
        for (receiver in receivers) {
            val xml = receiver.activityInfo.metaData?.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) ?: continue
            val parser = app.resources.getXml(xml)
            while (parser.next() != org.xmlpull.v1.XmlPullParser.START_TAG) Unit
            manager.addInstalledProvider(AppWidgetProviderInfo().apply {
                provider = ComponentName(app, receiver.activityInfo.name)
                initialLayout = parser.getAttributeResourceValue(ANDROID_NS, "initialLayout", 0)
                parser.getAttributeValue(ANDROID_NS, "configure")?.let { configure = ComponentName(app, it) }
            })
        }
    }

    /** Delivers [intent] to [receiver] as the system does, with a pending result for goAsync. */
    fun deliver(receiver: BroadcastReceiver, intent: Intent) {
        val app = RuntimeEnvironment.getApplication()
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 2, false, false, null, 0, 0))
        receiver.onReceive(app, intent)
    }

    /**
     * Places a widget of [receiver]'s provider at [widthDp] x [heightDp], sends it APPWIDGET_UPDATE
     * through that receiver, runs what that queues, and returns its id.
     */
    fun placeWidget(receiver: BroadcastReceiver, widthDp: Int, heightDp: Int): Int {
        val app = RuntimeEnvironment.getApplication()
        val provider = ComponentName(app, receiver.javaClass)
        val id = nextWidgetId++
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
        }
        AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(id, provider, options)
        placedSizes[id] = SizeF(widthDp.toFloat(), heightDp.toFloat())
        deliver(
            receiver,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        runQueued()
        return id
    }

    /**
     * Lets the main looper and background work run for [seconds] of device time (what a device
     * would do meanwhile: Glance sessions, workers, delayed retries).
     */
    fun runQueued(seconds: Int = 12) {
        repeat(seconds * 5) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /**
     * Ends widget [id]'s Glance session, as its timeout does on a device (45 s of wall-clock time,
     * which [runQueued]'s device time doesn't advance). Until then an update only recomposes the
     * running session; after it, the next update runs the widget's provideGlance again.
     */
    fun endWidgetSession(id: Int) {
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelUniqueWork("appWidget-$id")
        runQueued(1)
    }

    /**
     * The texts the widget host shows for widget [id], in layout order; null before any view. Like
     * a launcher's AppWidgetHostView, the host applies the widget's last RemoteViews at its placed
     * size, so a responsive widget shows the layout chosen for that size (Robolectric's own view
     * takes the smallest).
     */
    fun widgetTexts(id: Int): List<String>? = widgetView(id)?.let { texts(it) }

    /** The widget's view as the host shows it at its placed size (for reading or clicking). */
    fun widgetView(id: Int): View? {
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val info = ReflectionHelpers.getField<Map<Int, Any>>(manager, "widgetInfos")[id]
        val views = info?.let { ReflectionHelpers.getField<RemoteViews?>(it, "lastRemoteViews") }
        val size = placedSizes[id]
        return if (views != null && size != null) views.apply(app, AppWidgetHostView(app), null, size)
        else manager.getViewFor(id)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
