package com.dorvevan.wiseweather

import android.app.Application
import android.app.Service
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.runner.lifecycle.ApplicationLifecycleCallback
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.ApplicationStage
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.ViewManager
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * The parts of the host that Robolectric leaves out, done as Android does them for an installed
 * app: a native library folder (SoLoader.init in MainApplication.onCreate reads it), WorkManager
 * (started by androidx.startup's provider on a device), the widget host's installed providers
 * from the manifest, placing a widget, delivering a broadcast to one receiver, running the services
 * the app starts, and the media player's knowledge of the app's raw sounds. Tests and the
 * start get the app here: MainApplication from the manifest, created on first use.
 */
object AndroidHost {
    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    private var nextWidgetId = 1
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    private var started: Application? = null

    private val nativeLibraryFolder = ApplicationLifecycleCallback { app, stage ->
        val info = app.applicationInfo
        if (stage == ApplicationStage.PRE_ON_CREATE && info.nativeLibraryDir == null) {
            info.nativeLibraryDir = File(info.dataDir, "lib").apply { mkdirs() }.path
        }
    }
    private val placedSizes = mutableMapOf<Int, SizeF>()

    fun application(): Application {
        ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback(nativeLibraryFolder)
        val app = RuntimeEnvironment.getApplication()
        if (app === started) return app
        // Workers run on WorkManager's own background threads, as on a device (a Worker run on the
        // thread that enqueued it blocks the main thread when a receiver enqueues it).
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().build())
        installWidgetProviders(app)
        registerRawSounds(app)
        services.clear()
        started = app
        return app
    }

    /**
     * What the media framework reads from the app's res/raw WAV files: each one's duration, for its
     * android.resource://<package>/<id> uri (Robolectric's MediaPlayer plays only what it is told of).
     */
    private fun registerRawSounds(app: Application) {
        for (field in R.raw::class.java.fields) {
            val id = field.getInt(null)
            // R.java names more raw resources than src/main/res holds.
            val header = runCatching { app.resources.openRawResource(id).use { it.readNBytes(44) } }.getOrNull() ?: continue
            if (header.size < 44 || String(header, 0, 4) != "RIFF") continue
            val wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val durationMs = (wav.getInt(40).toLong() * 1000 / wav.getInt(28)).toInt()
            val uri = Uri.parse("android.resource://${app.packageName}/$id")
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        }
    }

    /**
     * Does what Android does with the services the app started and stopped since the last call:
     * creates each started one (once while it runs) and sends it onStartCommand, and destroys each
     * stopped one.
     */
    @Suppress("UNCHECKED_CAST")
    fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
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

    /**
     * A Promise as React Native's bridge hands a @ReactMethod: [settled] gets the resolved value,
     * or "rejected <code>" (the rejection's first argument: its code, message or error).
     */
    fun promise(settled: (Any?) -> Unit): Promise =
        Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { proxy, method, args ->
            when (method.name) {
                "resolve" -> settled(args[0])
                "reject" -> settled("rejected ${args[0]}")
                "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
                "equals" -> return@newProxyInstance proxy === args[0]
                "toString" -> return@newProxyInstance "Promise"
            }
            null
        } as Promise

    /** Delivers [intent] to [receiver] as the system does, with a pending result for goAsync. */
    fun deliver(receiver: BroadcastReceiver, intent: Intent) {
        val app = RuntimeEnvironment.getApplication()
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 2, false, false, null, 0, 0))
        receiver.onReceive(app, intent)
    }

    /**
     * A broadcast naming its receiver (setComponent) reaches that receiver only, as on Android;
     * Robolectric also hands it to every receiver whose filter has the action. Installed for every
     * test and the start in robolectric.properties.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class ExplicitBroadcasts : ShadowContextImpl() {
        @Implementation
        override fun sendBroadcast(intent: Intent) {
            val target = intent.component ?: return super.sendBroadcast(intent)
            val app = RuntimeEnvironment.getApplication()
            val receiver = app.classLoader.loadClass(target.className).getDeclaredConstructor().newInstance()
            Handler(Looper.getMainLooper()).post { deliver(receiver as BroadcastReceiver, Intent(intent)) }
        }
    }

    /**
     * React Native's native maps and arrays (WritableNativeMap/Array need libreactnative.so): the
     * maps and arrays that modules make for JS are React Native's Java-only collections instead.
     * This shadow and the three below are installed for every test and the start in
     * robolectric.properties.
     */
    @Implements(Arguments::class)
    class JavaOnlyArguments {
        companion object {
            @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
            @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
        }
    }

    /** React Native's native library stands loaded: its native maps keep their entries here. */
    @Implements(className = "com.facebook.react.bridge.ReactBridge", isInAndroidSdk = false)
    class LoadedReactBridge {
        companion object {
            @JvmStatic @Implementation fun staticInit() {}
        }
    }

    /** A native map's entries, as JS reads them (Arguments.makeNativeMap fills one). */
    @Implements(className = "com.facebook.react.bridge.ReadableNativeMap", isInAndroidSdk = false)
    open class NativeMapEntries {
        val entries = LinkedHashMap<String, Any?>()
        @Implementation fun importKeys(): Array<String> = entries.keys.toTypedArray()
        @Implementation fun importValues(): Array<Any?> = entries.values.toTypedArray()
    }

    @Implements(className = "com.facebook.react.bridge.WritableNativeMap", isInAndroidSdk = false)
    class WritableNativeMapEntries : NativeMapEntries() {
        @Implementation fun putBoolean(key: String, value: Boolean) { entries[key] = value }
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
     * Lets the main looper run until no WorkManager work is running or due (enqueued, without
     * constraints, its time come), for at most about 30 s of real time; device time stands still.
     * Work that a call queued, e.g. a coroutine worker, has then run.
     */
    fun finishRunningWork() {
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        val query = WorkQuery.fromStates(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED)
        var waits = 1500
        do {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
            val pending = workManager.getWorkInfos(query).get().any {
                it.state == WorkInfo.State.RUNNING ||
                    (it.constraints == Constraints.NONE && it.nextScheduleTimeMillis <= System.currentTimeMillis())
            }
        } while (pending && --waits > 0)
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
     * Ends widgets [ids]' sessions (as their timeout does), then delivers [receiver]'s own UPDATE
     * [action] and runs what it queues.
     */
    fun updateWidgets(receiver: BroadcastReceiver, action: String, vararg ids: Int) {
        ids.forEach { endWidgetSession(it) }
        deliver(receiver, Intent(action))
        runQueued()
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

    /**
     * React Native's side of the native modules, as the bridge sets it up for MainApplication
     * (old architecture): a BridgeReactContext, the modules of MainApplication's own package list
     * (React Native's core package makes its modules on demand, and none is used here) and a
     * UIManagerModule. React Native's bridge object (CatalystInstanceImpl) is native code and can't
     * load here, so [ReactBridge] does its Java part: the queue threads (all on the main looper),
     * the module lookup and the device event emitter, which keeps what is sent to JS.
     */
    fun reactBridge(): ReactBridge = ReactBridge(application())

    class ReactBridge internal constructor(app: Application) {
        val context = BridgeReactContext(app)
        val uiManager = UIManagerModule(context, emptyList<ViewManager<*, *>>(), -1)
        val modules: List<NativeModule>
        /** Each event sent to JS through RCTDeviceEventEmitter: its name and payload. */
        val events = mutableListOf<Pair<String, Any?>>()
        private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) { events += eventName to data }
        }
        private var batch = 0

        init {
            val host = (app as ReactApplication).reactNativeHost
            @Suppress("UNCHECKED_CAST")
            val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
                .apply { isAccessible = true }.invoke(host) as List<ReactPackage>
            modules = packages.filter { it !is BaseReactPackage }.flatMap { it.createNativeModules(context) } + uiManager
            val main = MessageQueueThreadSpec.mainThreadSpec()
            val queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec(main, main)) { throw it }
            context.initializeWithInstance(Proxy.newProxyInstance(
                CatalystInstance::class.java.classLoader, arrayOf(CatalystInstance::class.java)
            ) { _, method, args ->
                when (method.name) {
                    "getReactQueueConfiguration" -> queues
                    "getNativeModule" -> modules.firstOrNull {
                        (args[0] as? Class<*>)?.isInstance(it) ?: (it.name == args[0])
                    }
                    "hasNativeModule" -> modules.any { (args[0] as Class<*>).isInstance(it) }
                    "getNativeModules" -> modules
                    "getJSModule" -> emitter.takeIf { args[0] == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java }
                        ?: throw UnsupportedOperationException("${args[0]} needs React Native's JS engine")
                    "hashCode" -> System.identityHashCode(this)
                    "equals" -> false
                    "toString" -> "ReactBridge"
                    else -> throw UnsupportedOperationException("${method.name} needs React Native's native bridge")
                }
            } as CatalystInstance)
        }

        inline fun <reified T : NativeModule> module(): T = modules.filterIsInstance<T>().single()

        /** Registers [view] under the React tag [tag], as a React root view is. */
        fun registerView(tag: Int, view: View) {
            uiManager.addUIBlock { it.addRootView(tag, view) }
            endBatch()
        }

        /**
         * What the bridge does after each batch of calls: the UI manager runs the queued UI blocks
         * on the main thread; then main-looper work runs. (UIManagerModule.onBatchComplete does it
         * only once a React root has a layout node, which needs Yoga's native library.)
         */
        fun endBatch() {
            ShadowLooper.idleMainLooper()
            uiManager.uiImplementation.dispatchViewUpdates(batch++)
            ShadowLooper.idleMainLooper()
        }
    }
}
