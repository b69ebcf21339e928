/*
 * Lets a user press and drag on a native Mapbox map to measure the great-circle distance from the
 * press point to the finger, reporting metres to JavaScript and drawing a line, a radius ring and
 * a label. enable finds the map from a React view tag, turns off map scrolling, adds three GeoJSON
 * sources and four layers to the style, and installs a touch listener. The listener writes the
 * shared fields startCoord, endCoord and distanceMeters, emits an event, and calls
 * pushSourceUpdate, which rebuilds every feature from those fields. disable and clearMeasurement
 * reset the fields and push empty collections, and nothing is drawn until enable has found a map
 * and its style.
 */
package com.dorvevan.wiseweather

import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.UIManagerModule
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.gestures.gestures
import com.rnmapbox.rnmbx.components.mapview.RNMBXMapView

/**
 * DistanceMeasureModule — Two-point geodesic distance measurement.
 *
 * JS API:
 *   NativeModules.DistanceMeasureModule.enable(mapViewTag)
 *   NativeModules.DistanceMeasureModule.disable()
 *   NativeModules.DistanceMeasureModule.clearMeasurement()
 *
 * Events (DeviceEventEmitter):
 *   onDistanceChange → { meters: number }
 *
 * FUNCTIONALITY:
 *  - Geodesic Haversine distance computed natively
 *  - Live distance emitted to JS
 *  - Line, radius circle and distance label drawn with GeoJSON style layers
 *  - Touch listener on native map view handles dragging when enabled
 */
class DistanceMeasureModule(reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

    /**
     * JS reaches the module through NativeModules under this exact string.
     */
    override fun getName() = "DistanceMeasureModule"

    companion object {
        /**
         * Segments in the radius ring; buildCircleRing emits 73 points because the last repeats
         * the first to close the ring.
         */
        private const val CIRCLE_STEPS = 72

        /**
         * Fixed ids let ensureMeasureLayers and pushSourceUpdate find the same sources and layers
         * again, so a repeated enable reuses them rather than adding duplicates.
         */
        private const val SOURCE_LINE_ID = "native-distance-measure-line-source"
        private const val SOURCE_CIRCLE_ID = "native-distance-measure-circle-source"
        private const val SOURCE_LABEL_ID = "native-distance-measure-label-source"
        private const val LAYER_LINE_ID = "native-distance-measure-line-layer"
        private const val LAYER_LINE_OUTLINE_ID = "native-distance-measure-line-outline-layer"
        private const val LAYER_CIRCLE_ID = "native-distance-measure-circle-layer"
        private const val LAYER_LABEL_ID = "native-distance-measure-label-layer"
        /**
         * pushSourceUpdate stores the formatted distance under this key, and the label layer's
         * text expression reads it back.
         */
        private const val LABEL_PROPERTY = "label"

        private const val ACCENT_COLOR = "#00B3E6"
        private const val LINE_COLOR = "#FFFFFF"
        private const val OUTLINE_COLOR = "#000000"
    }

    /**
     * While false the touch listener returns false, so touches go on to the map as usual.
     */
    private var measureModeEnabled = false
    /**
     * Longitude sits at index 0 and latitude at index 1, as in GeoJSON, so callers of haversine
     * and buildCircleRing pass index 1 before index 0.
     */
    private var startCoord: DoubleArray? = null  // [lon, lat]
    private var endCoord: DoubleArray?   = null  // [lon, lat]
    /**
     * pushSourceUpdate draws the ring and label only when this is above zero.
     */
    private var distanceMeters: Double   = 0.0
    /**
     * Set only when enable finds a MapView; while null, pushSourceUpdate returns at once.
     */
    private var attachedMapView: MapView? = null
    private var touchListener: View.OnTouchListener? = null
    /**
     * Once true, ensureMeasureLayers takes its fast path as long as all four layers still exist in
     * the style.
     */
    private var measureLayersAttached = false

    // ── JS Methods ────────────────────────────────────────────────────────────

    @ReactMethod
    fun enable(mapTag: Int) {
        // Every state change runs on the UI queue thread, the same thread that delivers touches to
        // the listener, so the fields are not written from two threads.
        reactApplicationContext.runOnUiQueueThread {
            // Already enabled: keep the current measure session as it is.
            if (measureModeEnabled) return@runOnUiQueueThread

            // Without UIManagerModule the call does nothing; addUIBlock runs the lookup after
            // pending native view operations, so the tag can resolve to a live view.
            val uiManager = reactApplicationContext.getNativeModule(UIManagerModule::class.java)
                ?: return@runOnUiQueueThread
            uiManager.addUIBlock { viewRegistry ->
                try {
                    // The tag may name a wrapper around the map, so both searches walk its
                    // children; the RNMBXMapView host is preferred, and a bare MapView is the
                    // fallback.
                    val mapViewHost = viewRegistry.resolveView(mapTag)
                    val rnView = resolveMapHostFromResolvedView(mapViewHost)
                    val mapView = rnView?.mapView
                        ?: resolveMapViewFromResolvedView(mapViewHost)
                    // On a failed lookup measureModeEnabled stays false, so a later enable call
                    // will try again.
                    if (mapView == null) {
                        Log.e(
                            "DistanceMeasure",
                            "View $mapTag (${mapViewHost?.javaClass?.name ?: "null"}) does not contain MapView"
                        )
                        return@addUIBlock
                    }

                    attachedMapView = mapView
                    measureModeEnabled = true
                    if (rnView != null) {
                        // The guard is acquired only when a host was found, while disable calls
                        // release in every case.
                        MapToolGestureGuard.acquire(rnView)
                    }
                    // Stops a one-finger drag from panning the map while it draws the measurement.
                    mapView.gestures.scrollEnabled = false
                    // The style may not be loaded yet; this retries on a timer rather than
                    // failing.
                    attachMeasureStyleIfNeeded(mapView)
                    val listener = createTouchListener(mapView, reactApplicationContext)
                    touchListener = listener
                    mapView.setOnTouchListener(listener)
                    Log.d("DistanceMeasure", "Enabled — GeoJSON layers + drag listener")
                } catch (e: Exception) {
                    Log.e("DistanceMeasure", "Failed to enable", e)
                }
            }
        }
    }

    @ReactMethod
    fun disable() {
        reactApplicationContext.runOnUiQueueThread {
            // Clearing the flag first makes any touch that is still arriving pass through to the
            // map.
            measureModeEnabled = false
            attachedMapView?.setOnTouchListener(null)
            touchListener = null

            MapToolGestureGuard.release()
            startCoord = null
            endCoord   = null
            distanceMeters = 0.0
            // attachedMapView is still set here, so the cleared fields empty all three sources
            // before the reference is dropped; with the next two lines swapped, the last drawing
            // would stay on the map.
            pushSourceUpdate()
            attachedMapView = null
            Log.d("DistanceMeasure", "Disabled")
        }
    }

    @ReactMethod
    fun clearMeasurement() {
        // Mode and listener stay in place, so the next press starts a fresh measurement.
        reactApplicationContext.runOnUiQueueThread {
            startCoord = null
            endCoord   = null
            distanceMeters = 0.0
            pushSourceUpdate()
        }
    }

    /**
     * NativeEventEmitter on the JS side calls these two methods; they keep no native bookkeeping,
     * and events are sent whether or not anyone listens.
     */
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Int) {}

    // ── Touch listener ────────────────────────────────────────────────────────

    private fun createTouchListener(mapView: MapView, ctx: ReactApplicationContext) =
        View.OnTouchListener { _, event ->
            if (!measureModeEnabled) return@OnTouchListener false

            // Every action is consumed while measuring, so the map never receives these touches.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Both ends start at the pressed point, the end as a separate array, so the
                    // first frame shows a zero-length line and reports 0.
                    val coord = screenToCoord(mapView, event.x, event.y) ?: return@OnTouchListener true
                    startCoord = coord
                    endCoord   = coord.clone()
                    distanceMeters = 0.0
                    emitDistance(ctx, 0.0)
                    pushSourceUpdate()
                    // Stops parent views such as scroll containers from taking over the drag;
                    // ACTION_UP or ACTION_CANCEL hands control back.
                    mapView.parent?.requestDisallowInterceptTouchEvent(true)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // A move with no start point is consumed and ignored.
                    val start = startCoord ?: return@OnTouchListener true
                    val end = screenToCoord(mapView, event.x, event.y) ?: return@OnTouchListener true
                    endCoord = end

                    val meters = haversine(start[1], start[0], end[1], end[0])
                    distanceMeters = meters

                    emitDistance(ctx, meters)
                    pushSourceUpdate()
                    true
                }
                // Ending the drag leaves the measurement drawn until the next press or
                // clearMeasurement.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    mapView.parent?.requestDisallowInterceptTouchEvent(false)
                    true
                }
                else -> true
            }
        }

    // ── GeoJSON style layers ────────────────────────────────────────────────

    private fun attachMeasureStyleIfNeeded(mapView: MapView, attempt: Int = 0) {
        // Polls for the style up to 20 more times, 100 ms apart, about two seconds after the first
        // try; if it never loads, no layers are added and pushSourceUpdate later finds no sources
        // and returns.
        val style = mapView.mapboxMap.style
        if (style != null) {
            ensureMeasureLayers(mapView, style)
            return
        }

        if (attempt < 20) {
            mapView.postDelayed({ attachMeasureStyleIfNeeded(mapView, attempt + 1) }, 100)
        }
    }

    private fun ensureMeasureLayers(mapView: MapView, style: Style) {
        // Fast path: layers already exist, so only the data is refreshed.
        if (measureLayersAttached &&
            style.styleLayerExists(LAYER_CIRCLE_ID) &&
            style.styleLayerExists(LAYER_LINE_OUTLINE_ID) &&
            style.styleLayerExists(LAYER_LINE_ID) &&
            style.styleLayerExists(LAYER_LABEL_ID)
        ) {
            pushSourceUpdate()
            return
        }

        try {
            // Sources start empty, and each is checked on its own so a partly set up style is
            // completed rather than duplicated.
            if (!style.styleSourceExists(SOURCE_CIRCLE_ID)) {
                style.addSource(
                    geoJsonSource(SOURCE_CIRCLE_ID) {
                        featureCollection(com.mapbox.geojson.FeatureCollection.fromFeatures(emptyList<Feature>()))
                    }
                )
            }

            if (!style.styleSourceExists(SOURCE_LINE_ID)) {
                style.addSource(
                    geoJsonSource(SOURCE_LINE_ID) {
                        featureCollection(com.mapbox.geojson.FeatureCollection.fromFeatures(emptyList<Feature>()))
                    }
                )
            }

            if (!style.styleSourceExists(SOURCE_LABEL_ID)) {
                style.addSource(
                    geoJsonSource(SOURCE_LABEL_ID) {
                        featureCollection(com.mapbox.geojson.FeatureCollection.fromFeatures(emptyList<Feature>()))
                    }
                )
            }

            // addLayer without a position puts each layer on top, so the ring is lowest, the 3 px
            // white line covers the 5 px black outline leaving a 1 px border on each side, and the
            // label is drawn over everything.
            if (!style.styleLayerExists(LAYER_CIRCLE_ID)) {
                style.addLayer(
                    lineLayer(LAYER_CIRCLE_ID, SOURCE_CIRCLE_ID) {
                        lineColor(ACCENT_COLOR)
                        lineWidth(4.0)
                        lineOpacity(1.0)
                        lineCap(com.mapbox.maps.extension.style.layers.properties.generated.LineCap.ROUND)
                        lineJoin(com.mapbox.maps.extension.style.layers.properties.generated.LineJoin.ROUND)
                    }
                )
            }

            if (!style.styleLayerExists(LAYER_LINE_OUTLINE_ID)) {
                style.addLayer(
                    lineLayer(LAYER_LINE_OUTLINE_ID, SOURCE_LINE_ID) {
                        lineColor(OUTLINE_COLOR)
                        lineWidth(5.0)
                        lineOpacity(1.0)
                        lineCap(com.mapbox.maps.extension.style.layers.properties.generated.LineCap.ROUND)
                        lineJoin(com.mapbox.maps.extension.style.layers.properties.generated.LineJoin.ROUND)
                    }
                )
            }

            if (!style.styleLayerExists(LAYER_LINE_ID)) {
                style.addLayer(
                    lineLayer(LAYER_LINE_ID, SOURCE_LINE_ID) {
                        lineColor(LINE_COLOR)
                        lineWidth(3.0)
                        lineOpacity(1.0)
                        lineCap(com.mapbox.maps.extension.style.layers.properties.generated.LineCap.ROUND)
                        lineJoin(com.mapbox.maps.extension.style.layers.properties.generated.LineJoin.ROUND)
                    }
                )
            }

            if (!style.styleLayerExists(LAYER_LABEL_ID)) {
                style.addLayer(
                    symbolLayer(LAYER_LABEL_ID, SOURCE_LABEL_ID) {
                        // Text comes from each feature's label property, so only features carrying
                        // it show a label.
                        textField(Expression.get(LABEL_PROPERTY))
                        textSize(30.0)
                        textColor(ACCENT_COLOR)
                        textHaloColor(OUTLINE_COLOR)
                        textHaloWidth(2.0)
                        textAllowOverlap(true)
                        textIgnorePlacement(true)
                        // With a bottom anchor and an offset of -1.2 ems, the label sits above the
                        // start point rather than over it.
                        textAnchor(com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor.BOTTOM)
                        textOffset(listOf(0.0, -1.2))
                    }
                )
            }

            measureLayersAttached = true
            pushSourceUpdate()
        } catch (e: Exception) {
            Log.e("DistanceMeasure", "Failed to attach style layers", e)
        }
    }

    private fun pushSourceUpdate() {
        val mapView = attachedMapView ?: return
        val style = mapView.mapboxMap.style ?: return
        // Returns early only when the flag is false and none of the three sources exist, such as
        // before the style was ever set up.
        if (!measureLayersAttached &&
            !style.styleSourceExists(SOURCE_LINE_ID) &&
            !style.styleSourceExists(SOURCE_CIRCLE_ID) &&
            !style.styleSourceExists(SOURCE_LABEL_ID)
        ) {
            return
        }

        val lineSource = style.getSourceAs<GeoJsonSource>(SOURCE_LINE_ID)
        val circleSource = style.getSourceAs<GeoJsonSource>(SOURCE_CIRCLE_ID)
        val labelSource = style.getSourceAs<GeoJsonSource>(SOURCE_LABEL_ID)
        // All three sources must be present, or none is updated.
        if (lineSource == null || circleSource == null || labelSource == null) return

        try {
            // The fields are read once so all three features describe the same state.
            val start = startCoord
            val end = endCoord
            val meters = distanceMeters

            // A line exists whenever both ends are set, including the zero-length line right after
            // a press.
            val lineFeature = if (start != null && end != null) {
                Feature.fromGeometry(
                    LineString.fromLngLats(listOf(
                        Point.fromLngLat(start[0], start[1]),
                        Point.fromLngLat(end[0], end[1]),
                    ))
                )
            } else {
                null
            }

            // The ring is centred on the start with the current distance as its radius, so it
            // passes through the finger's position.
            val circleFeature = if (start != null && meters > 0.0) {
                Feature.fromGeometry(buildCircleRing(start[1], start[0], meters))
            } else {
                null
            }

            val labelFeature = if (start != null && meters > 0.0) {
                Feature.fromGeometry(Point.fromLngLat(start[0], start[1])).apply {
                    addStringProperty(LABEL_PROPERTY, formatDistance(meters))
                }
            } else {
                null
            }

            // Setting empty collections is what erases a previous drawing after clear or disable.
            lineSource.featureCollection(com.mapbox.geojson.FeatureCollection.fromFeatures(
                listOfNotNull(lineFeature)
            ))
            circleSource.featureCollection(com.mapbox.geojson.FeatureCollection.fromFeatures(
                listOfNotNull(circleFeature)
            ))
            labelSource.featureCollection(com.mapbox.geojson.FeatureCollection.fromFeatures(
                listOfNotNull(labelFeature)
            ))
            mapView.mapboxMap.triggerRepaint()
        } catch (e: Exception) {
            Log.e("DistanceMeasure", "Failed to update source", e)
        }
    }

    /**
     * Destination-point formula on a sphere of radius 6,371 km: for 1000 m the angular distance is
     * 1000 / 6371000 ≈ 0.000157 rad. The bearing runs from 0 to 2π over i = 0..72, so i = 18
     * points due east and i = 72 repeats i = 0.
     */
    private fun buildCircleRing(centerLat: Double, centerLon: Double, radiusMeters: Double): LineString {
        val earthRadius = 6_371_000.0
        val angularDistance = radiusMeters / earthRadius
        val lat1 = Math.toRadians(centerLat)
        val lon1 = Math.toRadians(centerLon)
        val points = ArrayList<Point>(CIRCLE_STEPS + 1)

        for (i in 0..CIRCLE_STEPS) {
            val bearing = (2.0 * Math.PI * i) / CIRCLE_STEPS
            val lat2 = kotlin.math.asin(
                kotlin.math.sin(lat1) * kotlin.math.cos(angularDistance) +
                    kotlin.math.cos(lat1) * kotlin.math.sin(angularDistance) * kotlin.math.cos(bearing)
            )
            val lon2 = lon1 + kotlin.math.atan2(
                kotlin.math.sin(bearing) * kotlin.math.sin(angularDistance) * kotlin.math.cos(lat1),
                kotlin.math.cos(angularDistance) - kotlin.math.sin(lat1) * kotlin.math.sin(lat2)
            )
            points.add(Point.fromLngLat(Math.toDegrees(lon2), Math.toDegrees(lat2)))
        }

        return LineString.fromLngLats(points)
    }

    private fun emitDistance(ctx: ReactApplicationContext, meters: Double) {
        // JS receives an object with one field, meters, in metres and not rounded.
        val map = Arguments.createMap()
        map.putDouble("meters", meters)
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("onDistanceChange", map)
    }

    /**
     * Depth-first search that checks the view itself and then each child in order, returning the
     * first RNMBXMapView.
     */
    private fun resolveMapHostFromResolvedView(view: View?): RNMBXMapView? {
        if (view == null) return null
        if (view is RNMBXMapView) return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                val mapHost = resolveMapHostFromResolvedView(view.getChildAt(index))
                if (mapHost != null) return mapHost
            }
        }
        return null
    }

    /**
     * Like the search above, but also accepts a bare MapView; an RNMBXMapView is checked first and
     * yields its inner map.
     */
    private fun resolveMapViewFromResolvedView(view: View?): MapView? {
        if (view == null) return null
        if (view is RNMBXMapView) return view.mapView
        if (view is MapView) return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                val mapView = resolveMapViewFromResolvedView(view.getChildAt(index))
                if (mapView != null) return mapView
            }
        }
        return null
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Returns [lon, lat] */
    private fun screenToCoord(mapView: MapView, x: Float, y: Float): DoubleArray? {
        // Touch x and y are relative to the map view the listener is set on, which is the pixel
        // space coordinateForPixel expects.
        val point = mapView.mapboxMap.coordinateForPixel(
            ScreenCoordinate(x.toDouble(), y.toDouble())
        )
        return doubleArrayOf(point.longitude(), point.latitude())
    }

    /** Haversine distance in metres */
    private fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // a = sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2), and the distance is 2R·asin(√a);
        // two equator points 0.01° of longitude apart give about 0.0001745 rad, or about 1112 m.
        val R = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2).let { it * it } +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
            Math.sin(dLon / 2).let { it * it }
        return R * 2 * Math.asin(Math.sqrt(a))
    }

    private fun formatDistance(meters: Double): String {
        // The switch point, 0.1 mi, is about 161 m: 100 m becomes "328 ft" and 2000 m becomes "1.2
        // mi"; the decimal separator follows the default locale.
        val miles = meters / 1609.344
        return if (miles >= 0.1) {
            "%.1f mi".format(miles)
        } else {
            "%.0f ft".format(meters * 3.28084)
        }
    }
}
