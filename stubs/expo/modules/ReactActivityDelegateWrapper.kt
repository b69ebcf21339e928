// Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper (expo-modules-core), which is not
// served here: a ReactActivityDelegate that hands every call on to the delegate it wraps.
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.modules.core.PermissionListener

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {

  override fun getMainComponentName(): String? = delegate.mainComponentName

  override fun getReactHost(): ReactHost? = delegate.reactHost

  override fun getReactInstanceManager(): ReactInstanceManager = delegate.reactInstanceManager

  /**
   * In this stub onCreate only forwards to the wrapped delegate, unlike Expo's wrapper, which also
   * calls the activity lifecycle listeners of Expo modules here, and likewise in onResume, onPause
   * and onDestroy.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onUserLeaveHint() = delegate.onUserLeaveHint()

  override fun onPause() = delegate.onPause()

  override fun onResume() = delegate.onResume()

  override fun onDestroy() = delegate.onDestroy()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      delegate.onActivityResult(requestCode, resultCode, data)

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = delegate.onKeyDown(keyCode, event)

  override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean = delegate.onKeyUp(keyCode, event)

  override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean =
      delegate.onKeyLongPress(keyCode, event)

  override fun onBackPressed(): Boolean = delegate.onBackPressed()

  override fun onNewIntent(intent: Intent?): Boolean = delegate.onNewIntent(intent)

  override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)

  override fun onConfigurationChanged(newConfig: Configuration?) =
      delegate.onConfigurationChanged(newConfig)

  override fun requestPermissions(
      permissions: Array<String>?,
      requestCode: Int,
      listener: PermissionListener?
  ) = delegate.requestPermissions(permissions, requestCode, listener)

  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>?,
      grantResults: IntArray?
  ) = delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)

  // ReactActivity also calls these protected members; the wrapped delegate's are reached through
  // reflection, which still dispatches to its own overrides.
  override fun getReactDelegate(): ReactDelegate? = invokeDelegate("getReactDelegate")

  override fun getReactNativeHost(): ReactNativeHost = invokeDelegate("getReactNativeHost")

  override fun loadApp(appKey: String?) {
    invokeDelegate<Unit?>("loadApp", arrayOf(String::class.java), appKey)
  }

  @Suppress("UNCHECKED_CAST")
  private fun <T> invokeDelegate(
      name: String,
      types: Array<Class<*>> = emptyArray(),
      vararg args: Any?
  ): T =
      ReactActivityDelegate::class.java.getDeclaredMethod(name, *types)
          .apply { isAccessible = true }
          .invoke(delegate, *args) as T
}
