// Stand-in for rnmapbox's RNMBXMapView (the React Native view that hosts a Mapbox map; not served
// here): a FrameLayout holding its MapView, registered on that map as its click and long-click
// listener the way the RN map view listens for map presses.
package com.rnmapbox.rnmbx.components.mapview

import android.content.Context
import android.widget.FrameLayout
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import com.mapbox.maps.plugin.gestures.gestures

open class RNMBXMapView(context: Context) : FrameLayout(context), OnMapClickListener, OnMapLongClickListener {
  val mapView: MapView = MapView(context)

  init {
    addView(mapView)
    mapView.gestures.addOnMapClickListener(this)
    mapView.gestures.addOnMapLongClickListener(this)
  }

  /** A map press would go to JS as an onPress event; no JS side runs here, so it is not consumed. */
  override fun onMapClick(point: Point): Boolean = false

  override fun onMapLongClick(point: Point): Boolean = false
}
