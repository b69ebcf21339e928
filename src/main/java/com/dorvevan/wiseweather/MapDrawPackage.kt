/*
 * Registers two native modules with React Native, both constructed with the same application
 * context, and no view managers.
 */
package com.dorvevan.wiseweather

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MapDrawPackage : ReactPackage {
  /**
   * Both modules share the one context passed in, and a new pair is built on each call.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(MapDrawModule(reactContext), MapCameraSyncModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
