// Stand-in for the Mapbox Maps SDK's gestures plugin (the SDK is not served here): the map view's
// gesture settings and its map click / long-click listeners, reached as mapView.gestures.
package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import java.util.concurrent.CopyOnWriteArrayList

fun interface OnMapClickListener {
  fun onMapClick(point: Point): Boolean
}

fun interface OnMapLongClickListener {
  fun onMapLongClick(point: Point): Boolean
}

class GesturesPlugin internal constructor() {
  internal val mapClickListeners = CopyOnWriteArrayList<OnMapClickListener>()
  internal val mapLongClickListeners = CopyOnWriteArrayList<OnMapLongClickListener>()

  /** Whether a one-finger drag pans the map. */
  var scrollEnabled: Boolean = true

  fun addOnMapClickListener(onMapClickListener: OnMapClickListener) {
    mapClickListeners.add(onMapClickListener)
  }

  fun removeOnMapClickListener(onMapClickListener: OnMapClickListener) {
    mapClickListeners.remove(onMapClickListener)
  }

  fun addOnMapLongClickListener(onMapLongClickListener: OnMapLongClickListener) {
    mapLongClickListeners.add(onMapLongClickListener)
  }

  fun removeOnMapLongClickListener(onMapLongClickListener: OnMapLongClickListener) {
    mapLongClickListeners.remove(onMapLongClickListener)
  }
}

val MapView.gestures: GesturesPlugin
  get() = gesturesPlugin
