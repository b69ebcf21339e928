// Stand-in for the Mapbox Maps SDK's MapboxExperimental marker (the SDK is not served here): an
// opt-in marker for experimental map APIs.
package com.mapbox.maps

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class MapboxExperimental
