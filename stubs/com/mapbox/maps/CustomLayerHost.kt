// Stand-in for the Mapbox Maps SDK's CustomLayerHost (the SDK is not served here): the interface a
// custom GL layer implements. The SDK's renderer calls it on its GL thread; no renderer runs here.
package com.mapbox.maps

interface CustomLayerHost {
  fun initialize()
  fun render(parameters: CustomLayerRenderParameters)
  fun contextLost()
  fun deinitialize()
}
