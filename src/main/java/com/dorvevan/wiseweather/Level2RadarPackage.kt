/*
 * Registers one native module with React Native and no view managers; the module receives the
 * application context when it is constructed.
 */
package com.dorvevan.wiseweather

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class Level2RadarPackage : ReactPackage {
  /**
   * A new module is constructed on every call, not cached.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(Level2RadarModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
