package com.dorvevan.wiseweather

import android.app.Application
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.ApplicationStage
import java.io.File
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric's part of the host that it leaves out: Android gives every installed app a native
 * library folder, which SoLoader.init (MainApplication.onCreate) reads. Tests and the start get
 * the app here: MainApplication from the manifest, created on first use.
 */
object AndroidHost {
    fun application(): Application {
        ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback { app, stage ->
            val info = app.applicationInfo
            if (stage == ApplicationStage.PRE_ON_CREATE && info.nativeLibraryDir == null) {
                info.nativeLibraryDir = File(info.dataDir, "lib").apply { mkdirs() }.path
            }
        }
        return RuntimeEnvironment.getApplication()
    }
}
