/*
 * Registers a single native module with React Native from the application context, with an empty
 * view manager list.
 */
package com.dorvevan.wiseweather

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MRMSRadarPackage : ReactPackage {
  /**
   * Each call creates a fresh module bound to the passed context.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(MRMSRadarModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
