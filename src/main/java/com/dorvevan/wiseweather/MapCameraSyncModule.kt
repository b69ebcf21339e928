/*
 * Makes one Mapbox map follow another map's camera on behalf of JavaScript. lock finds both native
 * map views on the UI thread, cancels every existing lock, copies the primary camera once and then
 * subscribes to its camera changes. Each lock is stored under the follower tag together with the
 * caller's lockId. unlock cancels a lock only when both the tag and the lockId match, so an unlock
 * from an earlier lock cannot remove a newer one. invalidate cancels all subscriptions when the
 * module is torn down.
 */
package com.dorvevan.wiseweather

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.UIManagerModule
import com.mapbox.common.Cancelable
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.mapbox.maps.MapView
import com.rnmapbox.rnmbx.components.mapview.RNMBXMapView
import java.util.concurrent.ConcurrentHashMap

class MapCameraSyncModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  /**
   * Stores the id the caller passed to lock, so unlock can tell which lock it is cancelling.
   */
  private data class CameraLock(
      val lockId: Int,
      val observer: Cancelable
  )

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Accessed from UI blocks, main-thread posts and invalidate, so a concurrent map is used.
   */
  private val cameraObservers = ConcurrentHashMap<Int, CameraLock>()

  override fun getName(): String = "MapCameraSyncModule"

  @ReactMethod
  fun lock(primaryTag: Int, followerTag: Int, lockId: Int, promise: Promise) {
    val uiManager = reactApplicationContext.getNativeModule(UIManagerModule::class.java)
    if (uiManager == null) {
      promise.reject("MAP_CAMERA_SYNC_UI_MANAGER_ERROR", "UIManager is unavailable")
      return
    }

    // The block runs on the UI thread after pending view operations, so both tags can resolve to
    // mounted views.
    uiManager.addUIBlock { nativeViewHierarchyManager ->
      try {
        val primaryView = resolveMapViewFromResolvedView(nativeViewHierarchyManager.resolveView(primaryTag))
        val followerView = resolveMapViewFromResolvedView(nativeViewHierarchyManager.resolveView(followerTag))

        if (primaryView == null) {
          promise.reject(
              "MAP_CAMERA_SYNC_PRIMARY_MAPBOX_ERROR",
              "Primary Mapbox MapView not found for tag $primaryTag")
          return@addUIBlock
        }

        if (followerView == null) {
          promise.reject(
              "MAP_CAMERA_SYNC_FOLLOWER_MAPBOX_ERROR",
              "Follower Mapbox MapView not found for tag $followerTag")
          return@addUIBlock
        }

        // Only one camera lock is active at a time; drop any previous ones.
        cameraObservers.values.forEach { it.observer.cancel() }
        // Because the map is cleared here, it holds at most one entry after lock succeeds.
        cameraObservers.clear()

        // Copies the camera once right away, so the follower matches even before the primary
        // camera next changes.
        mirrorCamera(primaryView.mapboxMap.cameraState, followerView)

        val observer = primaryView.mapboxMap.subscribeCameraChanged { event ->
          runOnUiThread {
            mirrorCamera(event.cameraState, followerView)
          }
        }

        cameraObservers[followerTag] = CameraLock(lockId = lockId, observer = observer)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("MAP_CAMERA_SYNC_VIEW_ERROR", e.message, e)
      }
    }
  }

  @ReactMethod
  fun unlock(followerTag: Int, lockId: Int, promise: Promise) {
    runOnUiThread {
      val existing = cameraObservers[followerTag]
      // Example: lock(tag 5, id 1), then lock(tag 5, id 2); a later unlock(5, 1) resolves false
      // and lock 2 stays active.
      if (existing == null || existing.lockId != lockId) {
        promise.resolve(false)
        return@runOnUiThread
      }

      cameraObservers.remove(followerTag)?.observer?.cancel()
      promise.resolve(true)
    }
  }

  override fun invalidate() {
    cameraObservers.values.forEach { it.observer.cancel() }
    cameraObservers.clear()
    super.invalidate()
  }

  /**
   * Copies only center, zoom, bearing, pitch and padding, and sets no other camera fields.
   */
  private fun mirrorCamera(cameraState: CameraState, followerMapView: MapView) {
    val followerMap = followerMapView.mapboxMap
    followerMap.setCamera(
        CameraOptions.Builder()
            .center(cameraState.center)
            .zoom(cameraState.zoom)
            .bearing(cameraState.bearing)
            .pitch(cameraState.pitch)
            .padding(cameraState.padding)
            .build())
  }

  private fun runOnUiThread(block: () -> Unit) {
    // Runs the block at once on the main thread; from any other thread it posts the block to the
    // main looper.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
    } else {
      mainHandler.post { block() }
    }
  }

  /**
   * Depth-first search. An RNMBXMapView is unwrapped to its inner MapView, and the first MapView
   * found among the children wins.
   */
  private fun resolveMapViewFromResolvedView(resolvedView: View?): MapView? {
    if (resolvedView == null) return null

    if (resolvedView is RNMBXMapView) {
      return resolvedView.mapView
    }

    if (resolvedView is MapView) {
      return resolvedView
    }

    if (resolvedView is ViewGroup) {
      for (index in 0 until resolvedView.childCount) {
        val child = resolvedView.getChildAt(index)
        val candidate = resolveMapViewFromResolvedView(child)
        if (candidate != null) {
          return candidate
        }
      }
    }

    return null
  }
}
