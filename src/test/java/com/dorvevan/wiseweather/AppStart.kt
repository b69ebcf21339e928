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
        private fun fail(code: String?, message: String?) = println("  $call rejected: $code $message")
        override fun reject(code: String, message: String?) = fail(code, message)
        override fun reject(code: String, throwable: Throwable?) = fail(code, throwable?.message)
        override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message)
        override fun reject(throwable: Throwable) = fail(null, throwable.message)
        override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, throwable.message)
        override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
        override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, throwable?.message)
        override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message)
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
        @Deprecated("") override fun reject(message: String) = fail(null, message)
    }

    @Test
    fun start() {
        LocalWebServices.serve(File("src/test/resources/webservices"))
        val app = AndroidHost.application()
        println("Started ${app.javaClass.name} (${app.packageName})")

        val bridge = AndroidHost.reactBridge()
        println("Native modules: ${(bridge.modules - bridge.uiManager).joinToString { it.name }}")
        bridge.module<WidgetDataModule>().isWidgetSupported(PrintingPromise("WidgetDataManager.isWidgetSupported"))
    }
}
