// Stand-in for the Mapbox Maps SDK's MapView: the SDK's GL renderer can't run here, so this is a
// plain FrameLayout that holds its MapboxMap (style, camera) and its gestures settings, so the
// map modules run.
package com.mapbox.maps

import android.content.Context
import android.widget.FrameLayout
import com.mapbox.maps.plugin.gestures.GesturesPlugin

open class MapView(context: Context) : FrameLayout(context) {
  val mapboxMap: MapboxMap = MapboxMap(this)

  internal val gesturesPlugin = GesturesPlugin()

  @Deprecated("Use the mapboxMap property", ReplaceWith("mapboxMap"))
  @JvmName("getMapboxMapDeprecated")
  fun getMapboxMap(): MapboxMap = mapboxMap
}
