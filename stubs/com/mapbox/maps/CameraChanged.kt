// Stand-in for the Mapbox Maps SDK's camera-changed event and its callback (the SDK is not served
// here): the event carries the camera state after the change.
package com.mapbox.maps

class CameraChanged(val cameraState: CameraState)

fun interface CameraChangedCallback {
  fun run(cameraChanged: CameraChanged)
}
