package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * The list React Native's autolinking generates for the app's native dependencies; this app links
 * none, so only React Native's core package is listed.
 */
class PackageList(private val reactNativeHost: ReactNativeHost) {
  val packages: MutableList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
