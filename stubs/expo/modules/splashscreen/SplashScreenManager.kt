// Stand-in for Expo's expo.modules.splashscreen.SplashScreenManager (expo-splash-screen), which is
// not served here: registering puts the app's splash theme on the activity.
package expo.modules.splashscreen

import android.app.Activity
import com.dorvevan.wiseweather.R

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    activity.setTheme(R.style.Theme_App_SplashScreen)
  }
}
