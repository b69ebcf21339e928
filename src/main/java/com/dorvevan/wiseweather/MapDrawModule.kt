/*
 * Lets JavaScript switch a React Native Mapbox map into freehand drawing mode, where finger drags
 * become lines drawn on the map. enable finds the MapView behind a view tag, turns off scrolling,
 * mutes the host's click listeners through MapToolGestureGuard, adds a GeoJSON source with two
 * line layers and installs a touch listener. Touches become [longitude, latitude] pairs, collected
 * in currentStroke and then moved to completedStrokes. After each change, pushSourceUpdate
 * rebuilds the source's features from both lists.
 */
package com.dorvevan.wiseweather

import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.UIManagerModule
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.gestures.gestures
import com.rnmapbox.rnmbx.components.mapview.RNMBXMapView
import kotlin.math.pow

class MapDrawModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val SOURCE_ID = "native-map-draw-source"
    private const val LAYER_ID = "native-map-draw-layer"
    private const val LAYER_OUTLINE_ID = "native-map-draw-layer-outline"
    private const val STROKE_COLOR = "#00B3E6"
    private const val STROKE_WIDTH = 7.0
    private const val OUTLINE_COLOR = "#000000"
    /**
     * The outline is 3 px wider than the stroke (10 vs 7), so drawn beneath it, it shows as a 1.5
     * px black border on each side.
     */
    private const val OUTLINE_WIDTH = STROKE_WIDTH + 3.0
    private const val MIN_SEGMENT_METERS = 2.0
  }

  override fun getName() = "MapDrawModule"

  private var drawModeEnabled = false
  private var attachedMapView: MapView? = null
  /**
   * Unlike attachedMapView, this is kept after disable, so pushSourceUpdate can still clear the
   * drawn lines from this map.
   */
  private var markupMapView: MapView? = null
  /**
   * Each stroke is a list of [longitude, latitude] pairs, and only strokes with at least two
   * points are stored.
   */
  private val completedStrokes = ArrayList<ArrayList<DoubleArray>>()
  /**
   * The stroke under the finger, non-null only between ACTION_DOWN and the matching up or cancel,
   * or until an undo.
   */
  private var currentStroke: ArrayList<DoubleArray>? = null
  private var touchListener: View.OnTouchListener? = null
  /**
   * Set once the source and both layers are added, but ensureDrawLayers still checks that they
   * exist in the current style.
   */
  private var drawLayersAttached = false

  @ReactMethod
  fun enable(mapTag: Int) {
    reactApplicationContext.runOnUiQueueThread {
      // Ignored once draw mode is on; the flag is set only inside the UI block below, after a map
      // has been found.
      if (drawModeEnabled) return@runOnUiQueueThread
      val uiManager = reactApplicationContext.getNativeModule(UIManagerModule::class.java) ?: return@runOnUiQueueThread
      uiManager.addUIBlock { nm ->
        try {
          val view = nm.resolveView(mapTag)
          // The RNMBXMapView host is preferred because the gesture guard needs it; a bare MapView
          // found in the tree is used without muting the host's click listeners.
          val mapHost = resolveMapHostFromResolvedView(view)
          val mapView = mapHost?.mapView ?: resolveMapViewFromResolvedView(view)
          if (mapView == null) {
            Log.e("MapDraw", "MapView not found for tag $mapTag")
            return@addUIBlock
          }
          attachedMapView = mapView
          mapHost?.let(MapToolGestureGuard::acquire)
          markupMapView = mapView
          // With scrolling off, one-finger drags draw instead of panning the map.
          mapView.gestures.scrollEnabled = false
          drawModeEnabled = true
          // The style may still be loading, in which case the layers are added later by retry.
          attachDrawStyleIfNeeded(mapView)
          installDrawTouchListener(mapView)
          Log.d("MapDraw", "Enabled")
        } catch (e: Exception) {
          Log.e("MapDraw", "Failed to enable", e)
        }
      }
    }
  }

  @ReactMethod
  fun disable() {
    reactApplicationContext.runOnUiQueueThread {
      // Clears all strokes, then pushes an empty collection to the remembered markupMapView, so
      // the lines vanish but the source and layers stay in the style.
      drawModeEnabled = false
      completedStrokes.clear()
      currentStroke = null
      removeDrawTouchListener()
      // Has no effect when the guard depth is already zero, for example when enable found only a
      // bare MapView.
      MapToolGestureGuard.release()
      attachedMapView = null
      pushSourceUpdate()
      Log.d("MapDraw", "Disabled")
    }
  }

  @ReactMethod
  fun undoLastStroke() {
    reactApplicationContext.runOnUiQueueThread {
      // Undo first drops an unfinished stroke, and later MOVE events then do nothing until the
      // next touch-down. Otherwise it removes the newest completed stroke; with none left, it only
      // repaints.
      when {
        currentStroke != null -> {
          currentStroke = null
        }
        completedStrokes.isNotEmpty() -> {
          completedStrokes.removeAt(completedStrokes.lastIndex)
        }
      }
      pushSourceUpdate()
    }
  }

  /**
   * Present so a JavaScript NativeEventEmitter can be built on this module; nothing here emits
   * events.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // Intentionally a no-op
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Intentionally a no-op
  }

  // Retries every 100 ms, up to 20 times, until the map style is available
  private fun attachDrawStyleIfNeeded(mapView: MapView, attempt: Int = 0) {
    val style = mapView.mapboxMap.style
    if (style != null) {
      ensureDrawLayers(mapView, style)
    } else if (attempt < 20) {
      mapView.postDelayed({ attachDrawStyleIfNeeded(mapView, attempt + 1) }, 100)
    }
  }

  private fun ensureDrawLayers(mapView: MapView, style: com.mapbox.maps.Style) {
    // Fast path: everything is already present, so only the data is refreshed.
    if (drawLayersAttached && style.styleSourceExists(SOURCE_ID) &&
      style.styleLayerExists(LAYER_OUTLINE_ID) && style.styleLayerExists(LAYER_ID)
    ) {
      pushSourceUpdate()
      return
    }
    try {
      if (!style.styleSourceExists(SOURCE_ID)) {
        style.addSource(
          geoJsonSource(SOURCE_ID) {
            featureCollection(FeatureCollection.fromFeatures(emptyList()))
          }
        )
      }
      // The outline layer is added before the stroke layer, so the stroke layer sits on top of it.
      if (!style.styleLayerExists(LAYER_OUTLINE_ID)) {
        style.addLayer(lineLayer(LAYER_OUTLINE_ID, SOURCE_ID) {
          lineColor(OUTLINE_COLOR)
          lineWidth(OUTLINE_WIDTH)
          lineOpacity(1.0)
          lineCap(LineCap.ROUND)
          lineJoin(LineJoin.ROUND)
        })
      }
      if (!style.styleLayerExists(LAYER_ID)) {
        style.addLayer(lineLayer(LAYER_ID, SOURCE_ID) {
          lineColor(STROKE_COLOR)
          lineWidth(STROKE_WIDTH)
          lineOpacity(1.0)
          lineCap(LineCap.ROUND)
          lineJoin(LineJoin.ROUND)
        })
      }
      drawLayersAttached = true
      pushSourceUpdate()
    } catch (e: Exception) {
      Log.e("MapDraw", "Failed to attach style layers", e)
    }
  }

  private fun pushSourceUpdate() {
    val mapView = markupMapView ?: return
    val style = mapView.mapboxMap.style ?: return
    // Before the layers exist there is nothing to feed, so updates are dropped silently.
    if (!drawLayersAttached && !style.styleSourceExists(SOURCE_ID)) return
    val source = style.getSourceAs<com.mapbox.maps.extension.style.sources.generated.GeoJsonSource>(SOURCE_ID)
      ?: return
    try {
      // The whole collection is rebuilt on every call, so the cost grows with the total number of
      // points drawn.
      source.featureCollection(buildFeatureCollection())
      mapView.mapboxMap.triggerRepaint()
    } catch (e: Exception) {
      Log.e("MapDraw", "Failed to update source", e)
    }
  }

  private fun buildFeatureCollection(): FeatureCollection {
    val features = ArrayList<Feature>()
    for (stroke in completedStrokes) {
      // A single point cannot form a LineString, so such strokes are skipped.
      if (stroke.size >= 2) {
        features.add(featureForStroke(stroke))
      }
    }
    // The live stroke is included so the line follows the finger during the drag.
    currentStroke?.let { stroke ->
      if (stroke.size >= 2) {
        features.add(featureForStroke(stroke))
      }
    }
    return FeatureCollection.fromFeatures(features)
  }

  private fun featureForStroke(stroke: List<DoubleArray>): Feature {
    // Stored pairs are [longitude, latitude], which matches the argument order of
    // Point.fromLngLat.
    val points = stroke.map { Point.fromLngLat(it[0], it[1]) }
    return Feature.fromGeometry(LineString.fromLngLats(points))
  }

  private fun installDrawTouchListener(mapView: MapView) {
    // Only one listener is installed per module; a second call keeps the first one.
    if (touchListener != null) return
    val listener = View.OnTouchListener { _, event ->
      if (!drawModeEnabled) return@OnTouchListener false
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          // If the point cannot be converted, the event is still consumed and no stroke starts.
          val coord = screenToCoord(mapView, event.x, event.y) ?: return@OnTouchListener true
          currentStroke = arrayListOf(coord.clone())
          // Stops parent views from intercepting the drag in the middle of a stroke.
          mapView.parent?.requestDisallowInterceptTouchEvent(true)
          pushSourceUpdate()
          true
        }
        MotionEvent.ACTION_MOVE -> {
          // Moves without a current stroke, such as after an undo in the middle of a drag, are
          // consumed but ignored.
          val stroke = currentStroke ?: return@OnTouchListener true
          val coord = screenToCoord(mapView, event.x, event.y) ?: return@OnTouchListener true
          appendCoordinate(stroke, coord)
          pushSourceUpdate()
          true
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          // Cancel is handled like up, so an interrupted drag still keeps its points if it has two
          // or more.
          finalizeCurrentStroke()
          mapView.parent?.requestDisallowInterceptTouchEvent(false)
          true
        }
        else -> true
      }
    }
    touchListener = listener
    mapView.setOnTouchListener(listener)
  }

  private fun removeDrawTouchListener() {
    // Works through attachedMapView, so disable must call this before it nulls that field.
    attachedMapView?.setOnTouchListener(null)
    touchListener = null
  }

  // Skips points closer than MIN_SEGMENT_METERS to the previous one
  private fun appendCoordinate(stroke: ArrayList<DoubleArray>, coordinate: DoubleArray) {
    // haversine takes latitude first, while stored pairs are [longitude, latitude], hence the
    // indices [1], [0]. Example: points 0.00001° of latitude apart are about 1.1 m apart, below 2
    // m, so the new point is dropped; the first point of a stroke is always kept.
    val last = stroke.lastOrNull()
    if (last != null &&
      haversine(last[1], last[0], coordinate[1], coordinate[0]) < MIN_SEGMENT_METERS
    ) {
      return
    }
    stroke.add(coordinate)
  }

  private fun finalizeCurrentStroke() {
    currentStroke?.let { stroke ->
      if (stroke.size >= 2) {
        // A copy is stored, so the saved stroke is separate from the list the touch handler was
        // filling.
        completedStrokes.add(ArrayList(stroke))
      }
    }
    currentStroke = null
    pushSourceUpdate()
  }

  private fun screenToCoord(mapView: MapView, x: Float, y: Float): DoubleArray? {
    val coordinate = mapView.mapboxMap.coordinateForPixel(ScreenCoordinate(x.toDouble(), y.toDouble()))
    return doubleArrayOf(coordinate.longitude(), coordinate.latitude())
  }

  // Great-circle distance in meters
  private fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // Mean Earth radius in meters.
    val r = 6371000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = Math.sin(dLat / 2).pow(2) +
      Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
      Math.sin(dLon / 2).pow(2)
    // Example: a 1° step in latitude gives a = sin²(0.5°) ≈ 7.6e-5, so the distance is about 111.2
    // km.
    return r * 2 * Math.asin(Math.sqrt(a))
  }

  private fun resolveMapHostFromResolvedView(view: View?): RNMBXMapView? {
    // Depth-first search that returns the first RNMBXMapView in child order, so the tag may point
    // at the host or at any ancestor of it.
    when (view) {
      null -> return null
      is RNMBXMapView -> return view
      is ViewGroup -> {
        for (index in 0 until view.childCount) {
          resolveMapHostFromResolvedView(view.getChildAt(index))?.let { return it }
        }
      }
    }
    return null
  }

  private fun resolveMapViewFromResolvedView(view: View?): MapView? {
    // The same search, but it also accepts a bare MapView; an RNMBXMapView yields its inner
    // mapView.
    when (view) {
      null -> return null
      is RNMBXMapView -> return view.mapView
      is MapView -> return view
      is ViewGroup -> {
        for (index in 0 until view.childCount) {
          resolveMapViewFromResolvedView(view.getChildAt(index))?.let { return it }
        }
      }
    }
    return null
  }
}
