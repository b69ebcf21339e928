/*
 * Sets up the React Native runtime for the app and runs startup work when the process starts. The
 * host combines the autolinked packages with the app's own native packages and uses Hermes on the
 * old architecture. The ReactNativeHostWrapper wraps it so Expo modules are included. onCreate
 * loads native libraries first, then prepares the critical-alert channel, then notifies Expo of
 * app creation.
 */
package com.dorvevan.wiseweather

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  /**
   * Built once when the Application is constructed; reactHost below is derived from this instance.
   */
  override val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages.apply {
                  add(WidgetDataPackage())
                  add(MRMSRadarPackage())
                  add(Level2RadarPackage())
                  add(LightningPackage())
                  add(DistanceMeasurePackage())
                  add(MapDrawPackage())
                  add(CriticalAlertSoundPackage())
                }

            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            // Returns false, so developer support stays off in every build of this host.
            override fun getUseDeveloperSupport(): Boolean = false

            override val isNewArchEnabled: Boolean = false
            override val isHermesEnabled: Boolean = true
          }
      )

  /**
   * This getter calls createReactHost on each read of the property.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Runs before anything that loads React Native native code, so the libraries can be found.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    CriticalAlertChannelManager.ensureChannel(this)
    // Runs after the channel setup, so Expo lifecycle listeners run once that channel step has
    // finished.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
