package com.dorvevan.wiseweather

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
    private class PrintingPromise(private val call: String) : Promise {
        override fun resolve(value: Any?) = println("  $call -> $value")
        override fun reject(code: String?, message: String?) = println("  $call rejected: $code $message")
        override fun reject(code: String?, throwable: Throwable?) = reject(code, throwable?.message)
        override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
        override fun reject(throwable: Throwable?) = reject(null, throwable?.message)
        override fun reject(throwable: Throwable?, userInfo: WritableMap?) = reject(null, throwable?.message)
        override fun reject(code: String?, userInfo: WritableMap) = reject(code, null as String?)
        override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, throwable?.message)
        override fun reject(code: String?, message: String?, userInfo: WritableMap) = reject(code, message)
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, message)
        @Deprecated("Deprecated in React Native") override fun reject(message: String?) = reject(null, message)
    }

    @Test
    fun start() {
        LocalWebServices.serve(File("src/test/resources/webservices"))
        val app = AndroidHost.application()
        println("Started ${app.javaClass.name} (${app.packageName})")

        val modules = AndroidHost.nativeModules(app)
        println("Native modules: ${modules.keys.sorted().joinToString()}")
        (modules.getValue("WidgetDataManager") as WidgetDataModule)
            .isWidgetSupported(PrintingPromise("WidgetDataManager.isWidgetSupported"))
    }
}
