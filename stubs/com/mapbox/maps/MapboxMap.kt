// Stand-in for the Mapbox Maps SDK's MapboxMap: the SDK's renderer can't run here, so this holds
// what the map modules use: the loaded style (sources and layers), the camera state with its
// change subscribers, and pixel <-> coordinate conversion as plain Web Mercator at the camera's
// zoom (512-pixel world tile, bearing and pitch not applied).
package com.mapbox.maps

import com.mapbox.common.Cancelable
import com.mapbox.geojson.Point
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class MapboxMap internal constructor(private val mapView: MapView) {
  private val cameraChangedCallbacks = CopyOnWriteArrayList<CameraChangedCallback>()

  /** The style, loaded when the map is created (like the SDK's default style). */
  val style: Style? = Style()

  var cameraState: CameraState = CameraState(
    center = Point.fromLngLat(0.0, 0.0),
    padding = EdgeInsets(0.0, 0.0, 0.0, 0.0),
    zoom = 0.0,
    bearing = 0.0,
    pitch = 0.0,
  )
    private set

  /** Moves the camera at once; fields left null keep their value. Subscribers get the new state. */
  fun setCamera(cameraOptions: CameraOptions) {
    val current = cameraState
    cameraState = CameraState(
      center = cameraOptions.center ?: current.center,
      padding = cameraOptions.padding ?: current.padding,
      zoom = cameraOptions.zoom ?: current.zoom,
      bearing = cameraOptions.bearing ?: current.bearing,
      pitch = cameraOptions.pitch ?: current.pitch,
    )
    val event = CameraChanged(cameraState)
    for (callback in cameraChangedCallbacks) {
      callback.run(event)
    }
  }

  fun subscribeCameraChanged(cameraChangedCallback: CameraChangedCallback): Cancelable {
    cameraChangedCallbacks.add(cameraChangedCallback)
    return Cancelable { cameraChangedCallbacks.remove(cameraChangedCallback) }
  }

  /** The coordinate under a pixel of the map view. */
  fun coordinateForPixel(pixel: ScreenCoordinate): Point {
    val camera = cameraState
    val worldSize = 512.0 * 2.0.pow(camera.zoom)
    val centerLat = camera.center.latitude().coerceIn(-MAX_LATITUDE, MAX_LATITUDE)
    val centerX = (camera.center.longitude() + 180.0) / 360.0 * worldSize
    val centerY = (1.0 - ln(tan(Math.toRadians(centerLat)) + 1.0 / cos(Math.toRadians(centerLat))) / PI) / 2.0 * worldSize
    val worldX = centerX + (pixel.x - mapView.width / 2.0)
    val worldY = centerY + (pixel.y - mapView.height / 2.0)
    val longitude = worldX / worldSize * 360.0 - 180.0
    val latitude = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * worldY / worldSize))))
    return Point.fromLngLat(longitude, latitude)
  }

  /** Asks for a new frame; the renderer (and so custom layers' render) can't run here. */
  fun triggerRepaint() {
    mapView.postInvalidate()
  }

  private companion object {
    const val MAX_LATITUDE = 85.05112878
  }
}
