/*
 * Bridges JavaScript calls to a per-map lightning custom layer on a Mapbox map. Each call carries
 * a React view tag, which is resolved on the UI thread to a MapView; one LightningLayerState is
 * created per tag, and its custom layer is inserted into the style. Calls then forward points,
 * clock, style or visibility to the host and request a repaint. setPoints always re-resolves the
 * view, the other setters reuse a cached state, and clear drops the state and its style layer.
 */
package com.dorvevan.wiseweather

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.UIManagerModule
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.layers.CustomLayer
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.rnmapbox.rnmbx.components.mapview.RNMBXMapView
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

class LightningModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Keyed by React view tag; read on the calling thread and written inside UI blocks, hence a
     * concurrent map.
     */
    private val states = ConcurrentHashMap<Int, LightningLayerState>()

    override fun getName(): String = "LightningModule"

    @ReactMethod
    fun isNativeRendererAvailable(promise: Promise) {
        promise.resolve(true)
    }

    @ReactMethod
    fun setPoints(mapTag: Int, pointsJson: String, promise: Promise) {
        // Non-object entries, and entries with a missing or non-numeric field, are skipped because
        // optDouble returns the NaN default; for example, an object without timestampSec is
        // dropped. Timestamps are narrowed to Float.
        val points = try {
            val array = JSONArray(pointsJson)
            ArrayList<LightningPointNative>(array.length()).also { list ->
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val latitude = item.optDouble("latitude", Double.NaN)
                    val longitude = item.optDouble("longitude", Double.NaN)
                    val timestampSec = item.optDouble("timestampSec", Double.NaN)
                    if (
                        latitude.isFinite() &&
                        longitude.isFinite() &&
                        timestampSec.isFinite()
                    ) {
                        list.add(
                            LightningPointNative(
                                latitude,
                                longitude,
                                timestampSec.toFloat()
                            )
                        )
                    }
                }
            }
        } catch (error: Exception) {
            // Malformed JSON rejects before any layer state is created or touched.
            promise.reject("LIGHTNING_POINTS_JSON_ERROR", error)
            return
        }

        // Goes through the full UI-manager path rather than the cached one, so the layer is
        // re-added if the style no longer contains it.
        withLayerState(mapTag, promise) { state ->
            state.host.setPoints(points)
            state.mapView?.mapboxMap?.triggerRepaint()
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun setClock(mapTag: Int, clockSec: Double, windowSec: Double, promise: Promise) {
        // Like the other setters, this may run on a cached state without re-checking that the
        // layer is still in the style.
        withCachedOrLayerState(mapTag, promise) { state ->
            state.host.setClock(clockSec, windowSec)
            state.mapView?.mapboxMap?.triggerRepaint()
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun setStyle(mapTag: Int, symbol: String, scale: Double, promise: Promise) {
        withCachedOrLayerState(mapTag, promise) { state ->
            state.host.setStyle(symbol, scale)
            state.mapView?.mapboxMap?.triggerRepaint()
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun setVisible(mapTag: Int, visible: Boolean, promise: Promise) {
        withCachedOrLayerState(mapTag, promise) { state ->
            state.host.setVisible(visible)
            state.mapView?.mapboxMap?.triggerRepaint()
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun clear(mapTag: Int, promise: Promise) {
        // Removing the entry first means any later call for this tag builds a fresh state and
        // host; an unknown tag simply resolves.
        val state = states.remove(mapTag)
        if (state == null) {
            promise.resolve(true)
            return
        }

        // Style access happens inside a UI block; if the UI manager is unavailable, the state is
        // dropped but the promise resolves without removing the layer.
        reactContext.getNativeModule(UIManagerModule::class.java)?.addUIBlock {
            try {
                val style = state.mapView?.mapboxMap?.style
                if (style?.styleLayerExists(state.layerId) == true) {
                    style.removeStyleLayer(state.layerId)
                }
                promise.resolve(true)
            } catch (error: Exception) {
                promise.reject("LIGHTNING_CLEAR_ERROR", error.message, error)
            }
        } ?: promise.resolve(true)
    }

    // Uses the cached state directly when its MapView is already known, otherwise resolves it via the UI manager.
    private fun withCachedOrLayerState(
        mapTag: Int,
        promise: Promise,
        block: (LightningLayerState) -> Unit
    ) {
        val cached = states[mapTag]
        // An entry stored by ensureLayerState always has a MapView, so in practice this branch
        // runs whenever the tag has been seen before.
        if (cached?.mapView != null) {
            reactContext.runOnUiQueueThread {
                try {
                    block(cached)
                } catch (error: Exception) {
                    promise.reject("LIGHTNING_STATE_ERROR", error.message, error)
                }
            }
            return
        }

        withLayerState(mapTag, promise, block)
    }

    private fun withLayerState(
        mapTag: Int,
        promise: Promise,
        block: (LightningLayerState) -> Unit
    ) {
        val uiManager = reactContext.getNativeModule(UIManagerModule::class.java)
        if (uiManager == null) {
            promise.reject("LIGHTNING_UI_MANAGER_ERROR", "UIManagerModule unavailable")
            return
        }

        // resolveView runs within the UI block, where the view for the tag can be looked up; a
        // missing MapView rejects instead of calling block.
        uiManager.addUIBlock { view ->
            try {
                val mapView = resolveMapViewFromResolvedView(view.resolveView(mapTag))
                if (mapView == null) {
                    promise.reject("LIGHTNING_MAPBOX_ERROR", "MapView not found for tag $mapTag")
                    return@addUIBlock
                }

                block(ensureLayerState(mapTag, mapView))
            } catch (error: Exception) {
                promise.reject("LIGHTNING_VIEW_ERROR", error.message, error)
            }
        }
    }

    private fun ensureLayerState(mapTag: Int, mapView: MapView): LightningLayerState {
        // getOrPut keeps one host per tag across calls, while mapView is overwritten with the
        // latest resolved view.
        val state = states.getOrPut(mapTag) {
            LightningLayerState(
                layerId = "lightning-native-layer-$mapTag",
                host = LightningCustomLayerHost(reactContext)
            )
        }
        state.mapView = mapView

        val style = mapView.mapboxMap.style
        // With no loaded style nothing is added; the next call through withLayerState retries.
        if (style != null && !style.styleLayerExists(state.layerId)) {
            // Insert below the first anchor layer present in the style, or on top if none exists.
            val anchor = listOf("anchor-lightning", "road-label", "anchor-radar", "anchor-bottom")
                .firstOrNull { style.styleLayerExists(it) }
            try {
                if (anchor != null) {
                    style.addLayerBelow(
                        CustomLayer(state.layerId, state.host),
                        anchor
                    )
                } else {
                    style.addLayer(CustomLayer(state.layerId, state.host))
                }
            } catch (error: Exception) {
                // Failure is only logged; the caller's block still runs and resolves the promise.
                Log.e("LightningNative", "Failed to add custom layer", error)
            }
        }

        return state
    }

    /**
     * Depth-first search: an RNMBXMapView yields its inner mapView, a MapView is returned as is,
     * and otherwise the first match among its children wins.
     */
    private fun resolveMapViewFromResolvedView(view: View?): MapView? {
        if (view == null) {
            return null
        }
        if (view is RNMBXMapView) {
            return view.mapView
        }
        if (view is MapView) {
            return view
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                resolveMapViewFromResolvedView(view.getChildAt(index))?.let { return it }
            }
        }
        return null
    }
}
