// Stand-in for Expo's expo.modules.ApplicationLifecycleDispatcher (expo-modules-core), which is not
// served here. It dispatches application events to Expo modules' lifecycle listeners; no Expo
// module is present, so both calls are no-ops.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import android.util.Log

object ApplicationLifecycleDispatcher {
  private const val TAG = "ApplicationLifecycleDispatcher"

  fun onApplicationCreate(application: Application) {
    Log.d(TAG, "onApplicationCreate: no Expo modules to notify")
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    Log.d(TAG, "onConfigurationChanged: no Expo modules to notify")
  }
}
