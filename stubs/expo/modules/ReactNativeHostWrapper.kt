// Stand-in for Expo's expo.modules.ReactNativeHostWrapper (expo-modules-core), which is not served
// here: a ReactNativeHost that hands every call on to the host it wraps.
package expo.modules

import android.app.Application
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost

class ReactNativeHostWrapper(
    application: Application,
    val host: ReactNativeHost
) : ReactNativeHost(application) {

  override fun getReactInstanceManager(): ReactInstanceManager = host.reactInstanceManager

  override fun hasInstance(): Boolean = host.hasInstance()

  override fun clear() = host.clear()

  override fun getUseDeveloperSupport(): Boolean = host.useDeveloperSupport

  override fun getPackages(): List<ReactPackage> = invokeHost("getPackages")

  override fun getJSMainModuleName(): String = invokeHost("getJSMainModuleName")

  override fun getJSBundleFile(): String? = invokeHost("getJSBundleFile")

  override fun getBundleAssetName(): String? = invokeHost("getBundleAssetName")

  // The wrapped host's getters are protected, so they are reached through reflection; the call
  // still dispatches to the wrapped host's own overrides.
  @Suppress("UNCHECKED_CAST")
  private fun <T> invokeHost(name: String): T =
      ReactNativeHost::class.java.getDeclaredMethod(name)
          .apply { isAccessible = true }
          .invoke(host) as T

  companion object {
    /** React Native's default host needs its DefaultReactNativeHost, so the wrapper is unwrapped. */
    fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
        DefaultReactHost.getDefaultReactHost(
            context,
            (reactNativeHost as? ReactNativeHostWrapper)?.host ?: reactNativeHost
        )
  }
}
