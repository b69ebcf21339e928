package com.dorvevan.wiseweather

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Kept ahead of super.onCreate so the splash screen is hooked up before the activity
    // initializes.
    SplashScreenManager.registerOnActivity(this)
    // Passing null discards any saved instance state, so views are never restored from a previous
    // process.
    super.onCreate(null)
  }

  override fun onResume() {
    super.onResume()
    // Runs on every return to the foreground, after the base resume work.
    PersistentTemperatureController.reassertOnForeground(this)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          false,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled) {})

  /**
   * On Android 11 and below, move the task to the back instead of finishing the activity when
   * possible.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // With false, the task moves back only if this activity is its root; otherwise fall back to
      // default handling.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      // Stops the default handler from also running after the task has moved back.
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
