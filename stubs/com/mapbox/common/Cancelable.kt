// Stand-in for the Mapbox Common SDK's Cancelable: the handle a subscription returns (the SDK is
// not served here). cancel() ends the subscription it was made for.
package com.mapbox.common

fun interface Cancelable {
  fun cancel()
}
