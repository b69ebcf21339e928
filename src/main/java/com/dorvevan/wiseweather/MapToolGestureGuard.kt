/*
 * Counts nested uses of map tools and mutes a map host's click and long-click listeners while any
 * tool is active. The first acquire removes the host from the map's click listeners, and further
 * acquires only raise depth. When release brings depth back to zero, the listeners are re-added
 * and the host is forgotten.
 */
package com.dorvevan.wiseweather

import android.util.Log
import com.mapbox.maps.plugin.gestures.gestures
import com.rnmapbox.rnmbx.components.mapview.RNMBXMapView

object MapToolGestureGuard {
  private var depth = 0
  private var host: RNMBXMapView? = null

  fun acquire(mapHost: RNMBXMapView) {
    if (depth == 0) {
      host?.takeIf { it != mapHost }?.let { releaseInternal() }
      host = mapHost
      val gestures = mapHost.mapView.gestures
      gestures.removeOnMapLongClickListener(mapHost)
      gestures.removeOnMapClickListener(mapHost)
      Log.d("MapToolGestureGuard", "Suppressed map click/long-click listeners")
    } else if (host != mapHost) {
      Log.w("MapToolGestureGuard", "Map host changed while tools were active")
    }
    depth += 1
  }

  fun release() {
    if (depth <= 0) return
    depth -= 1
    if (depth == 0) {
      releaseInternal()
    }
  }

  private fun releaseInternal() {
    host?.let { mapHost ->
      mapHost.mapView.gestures.apply {
        addOnMapLongClickListener(mapHost)
        addOnMapClickListener(mapHost)
      }
      Log.d("MapToolGestureGuard", "Restored map click/long-click listeners")
    }
    host = null
  }
}
