/*
 * Bridges React Native calls to a Mapbox custom layer that draws decoded radar frames, one layer
 * per map tag and slot. setTimeline reads file descriptors on the calling thread, decodes them on
 * a small worker pool through an LRU cache, and stores the ordered result under the key unless a
 * newer setTimeline or clear has run meanwhile. setFrameIndex and the styling setters run on the
 * UI thread through UI blocks; there ensureLayerState creates the layer state and inserts the
 * layer into the style on demand. setFrameIndex needs a finished timeline first; otherwise it
 * resolves false. The decoded cache is shared by timelines and synchronous sampling, and memory
 * pressure empties it.
 */
package com.dorvevan.wiseweather

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.NativeViewHierarchyManager
import com.facebook.react.uimanager.UIManagerModule
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.layers.CustomLayer
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.rnmapbox.rnmbx.components.mapview.RNMBXMapView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max

class Level2RadarModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Keyed by layerStateKey; entries are created by ensureLayerState and removed by clear.
   */
  private val stateByKey: ConcurrentHashMap<String, Level2LayerState> = ConcurrentHashMap()
  /**
   * Written from the decode coordinator thread and read by setFrameIndex on the calling thread, so
   * it has to be a concurrent map.
   */
  private val timelineByKey: ConcurrentHashMap<String, List<TimelineEntry>> = ConcurrentHashMap()
  /**
   * setTimeline and clear both increment a key's counter; a finished timeline is kept only if the
   * counter still equals the value it took at the start.
   */
  private val timelineGenerationByKey: ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicInteger> = ConcurrentHashMap()
  /**
   * Runs setTimeline coordinators one at a time in submission order; each one blocks on its decode
   * futures, so a later timeline starts only after the earlier finishes.
   */
  private val decodeExecutor = Executors.newSingleThreadExecutor()
  /**
   * Two or three decode threads: 8 cores gives 3, 1 core gives 2.
   */
  private val decodeWorkerExecutor = Executors.newFixedThreadPool(
    Runtime.getRuntime().availableProcessors().coerceIn(2, 3)
  )
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * The third constructor argument true selects access order, so each get moves an entry to the
   * end and removeEldestEntry drops the least recently used one once size exceeds 48.
   * LinkedHashMap is not synchronized, so every access goes through decodedCacheLock.
   */
  private val decodedFrameCache: MutableMap<String, ParsedL2Frame> = object : LinkedHashMap<String, ParsedL2Frame>(128, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ParsedL2Frame>?): Boolean = size > 48
  }
  private val decodedCacheLock = Any()
  private val componentCallbacks = object : ComponentCallbacks2 {
    // Clears from TRIM_MEMORY_RUNNING_LOW (10) upward, which includes UI_HIDDEN and BACKGROUND;
    // RUNNING_MODERATE (5) keeps the cache.
    override fun onTrimMemory(level: Int) {
      if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
        clearDecodedFrameCache()
      }
    }
    override fun onLowMemory() {
      clearDecodedFrameCache()
    }
    override fun onConfigurationChanged(newConfig: Configuration) {}
  }

  /**
   * Paired with the unregister call in invalidate.
   */
  init {
    reactApplicationContext.registerComponentCallbacks(componentCallbacks)
  }

  private fun clearDecodedFrameCache() {
    synchronized(decodedCacheLock) {
      decodedFrameCache.clear()
    }
  }

  /**
   * Keys are "productType:path", for example "2:/data/f.bin", so the same file decoded for two
   * products takes two slots.
   */
  private fun decodeCachedFrame(filePath: String, productType: Int): ParsedL2Frame {
    val key = "$productType:$filePath"
    synchronized(decodedCacheLock) {
      decodedFrameCache[key]?.let { return it }
    }
    // The lock is released during decoding, so two threads that miss on one key can both decode
    // it, and the later put replaces the earlier. An exception from loadFrame propagates and
    // nothing is cached.
    val parsed = loadFrame(filePath, productType)
    synchronized(decodedCacheLock) {
      decodedFrameCache[key] = parsed
    }
    return parsed
  }

  override fun getName(): String = "Level2RadarModule"

  /**
   * Unregisters first so a trim callback cannot run after teardown; shutdownNow interrupts running
   * decode tasks and discards queued ones.
   */
  override fun invalidate() {
    reactApplicationContext.unregisterComponentCallbacks(componentCallbacks)
    clearDecodedFrameCache()
    decodeExecutor.shutdownNow()
    decodeWorkerExecutor.shutdownNow()
    super.invalidate()
  }

  /**
   * An empty slot maps to "default": tag 12 with "" gives "12-default", and with "hi" gives
   * "12-hi".
   */
  private fun layerStateKey(mapTag: Int, layerSlot: String): String {
    val slot = layerSlot.ifEmpty { "default" }
    return "$mapTag-$slot"
  }

  /**
   * Tag 12 with "" gives "level2-native-layer-12"; with "hi" it gives "level2-native-layer-12-hi".
   */
  private fun layerIdFor(mapTag: Int, layerSlot: String): String {
    return if (layerSlot.isEmpty()) {
      "level2-native-layer-$mapTag"
    } else {
      "level2-native-layer-$mapTag-$layerSlot"
    }
  }

  @ReactMethod
  fun isNativeRendererAvailable(promise: Promise) {
    promise.resolve(true)
  }

  /**
   * Entries without a map or filePath are skipped. productType is read as a Double and truncated,
   * defaulting to 0 when meta or the key is absent. Descriptors are built before the submit, so
   * the ReadableArray is read only on the calling thread.
   */
  @ReactMethod
  fun setTimeline(mapTag: Int, layerSlot: String, frames: ReadableArray, promise: Promise) {
    val key = layerStateKey(mapTag, layerSlot)
    val generation = timelineGenerationByKey.getOrPut(key) { java.util.concurrent.atomic.AtomicInteger(0) }
    val myGeneration = generation.incrementAndGet()
    val descriptors = mutableListOf<TimelineDescriptor>()
    for (i in 0 until frames.size()) {
      val frameMap = frames.getMap(i) ?: continue
      val filePath = frameMap.getString("filePath") ?: continue
      val meta = frameMap.getMap("meta")
      val productType = if (meta?.hasKey("productType") == true) meta.getDouble("productType").toInt() else 0
      descriptors += TimelineDescriptor(filePath, productType)
    }
    // Futures are awaited in input order, so parsedFrames keeps the caller's order minus failed
    // frames. With five files and the third failing, index 2 later selects the fourth file.
    decodeExecutor.submit(Runnable {
      val futures = descriptors.map { descriptor ->
        decodeWorkerExecutor.submit(Callable {
          // A failing frame is logged and becomes null, which mapNotNull drops instead of failing
          // the whole timeline.
          return@Callable try {
            val parsed = decodeCachedFrame(descriptor.filePath, descriptor.productType)
            TimelineEntry(descriptor.filePath, parsed)
          } catch (error: Exception) {
            Log.e("Level2RadarModule", "timeline frame failed ${descriptor.filePath}", error)
            null
          }
        })
      }
      val parsedFrames = futures.mapNotNull { future ->
        try {
          future.get()
        } catch (error: Exception) {
          Log.e("Level2RadarModule", "timeline frame decode task failed", error)
          null
        }
      }
      // A setTimeline or clear that ran meanwhile has advanced the counter. This result is then
      // dropped, the stored timeline stays as it is, and the promise resolves false.
      if (myGeneration != generation.get()) {
        mainHandler.post {
          promise.resolve(false)
        }
        return@Runnable
      }
      timelineByKey[key] = parsedFrames
      mainHandler.post {
        promise.resolve(true)
      }
    })
  }

  /**
   * The index is checked on the calling thread against the stored list; an absent timeline counts
   * as empty, so any index resolves false.
   */
  @ReactMethod
  fun setFrameIndex(mapTag: Int, layerSlot: String, index: Int, promise: Promise) {
    val key = layerStateKey(mapTag, layerSlot)
    val timeline = timelineByKey[key].orEmpty()
    if (index < 0 || index >= timeline.size) {
      promise.resolve(false)
      return
    }
    val entry: TimelineEntry = timeline[index]
    // Built in the same "productType:path" form as the decode cache key.
    val frameKey = "${entry.frame.meta.productType}:${entry.filePath}"
    // The block runs later on the UI thread, where the layer is created if needed.
    withMapView(mapTag, promise) { mapView ->
      val state = ensureLayerState(mapTag, layerSlot, mapView)
      state.host.setFrame(frameKey, entry.frame.values, entry.frame.meta)
      // A custom layer redraws only on a new frame, so each change requests one.
      mapView.mapboxMap.triggerRepaint()
      promise.resolve(true)
    }
  }

  /**
   * Creates the layer state on first use, so opacity can be set before any frame is shown.
   */
  @ReactMethod
  fun setOpacity(mapTag: Int, layerSlot: String, opacity: Double, promise: Promise) {
    withMapView(mapTag, promise) { mapView ->
      val state = ensureLayerState(mapTag, layerSlot, mapView)
      state.host.setOpacity(opacity.toFloat())
      mapView.mapboxMap.triggerRepaint()
      promise.resolve(true)
    }
  }

  /**
   * Resolves with the palette string instead of true.
   */
  @ReactMethod
  fun setPalette(mapTag: Int, layerSlot: String, palette: String, promise: Promise) {
    withMapView(mapTag, promise) { mapView ->
      val state = ensureLayerState(mapTag, layerSlot, mapView)
      state.host.setPalette(palette)
      mapView.mapboxMap.triggerRepaint()
      promise.resolve(palette)
    }
  }

  @ReactMethod
  fun setVelocityPalette(mapTag: Int, layerSlot: String, palette: String, promise: Promise) {
    withMapView(mapTag, promise) { mapView ->
      val state = ensureLayerState(mapTag, layerSlot, mapView)
      state.host.setVelocityPalette(palette)
      mapView.mapboxMap.triggerRepaint()
      promise.resolve(palette)
    }
  }

  @ReactMethod
  fun setDbzRange(mapTag: Int, layerSlot: String, minDbz: Double, maxDbz: Double, promise: Promise) {
    withMapView(mapTag, promise) { mapView ->
      val state = ensureLayerState(mapTag, layerSlot, mapView)
      state.host.setDbzRange(minDbz.toFloat(), maxDbz.toFloat())
      mapView.mapboxMap.triggerRepaint()
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun setProduct(mapTag: Int, layerSlot: String, productType: Int, promise: Promise) {
    // Intentionally a no-op; the product is chosen per frame in setTimeline.
    promise.resolve(true)
  }

  @ReactMethod
  fun setClipRect(mapTag: Int, layerSlot: String, yMin: Double, yMax: Double, promise: Promise) {
    withMapView(mapTag, promise) { mapView ->
      val state = ensureLayerState(mapTag, layerSlot, mapView)
      state.host.setClipRect(yMin.toFloat(), yMax.toFloat())
      mapView.mapboxMap.triggerRepaint()
      promise.resolve(true)
    }
  }

  /**
   * Because this runs inside withMapView, a missing MapView rejects and leaves the state, timeline
   * and counter untouched. Without stored state no style layer is removed.
   */
  @ReactMethod
  fun clear(mapTag: Int, layerSlot: String, promise: Promise) {
    withMapView(mapTag, promise) { mapView ->
      val key = layerStateKey(mapTag, layerSlot)
      val state = stateByKey.remove(key)
      if (state != null) {
        mapView.mapboxMap.style?.removeStyleLayer(state.layerId)
      }
      timelineByKey.remove(key)
      // The generation counter is bumped as well, so a setTimeline still running for this key
      // treats its result as stale.
      timelineGenerationByKey[key]?.incrementAndGet()
      promise.resolve(true)
    }
  }

  /**
   * Resolves {ok: true} without reading frames; decoding happens only in setTimeline and
   * sampleAtLocationSync.
   */
  @ReactMethod
  fun preloadFrames(frames: ReadableArray, promise: Promise) {
    promise.resolve(Arguments.makeNativeMap(mapOf("ok" to true)))
  }

  /**
   * Runs synchronously on the JS thread, so a cache miss decodes the whole file before returning.
   * Any exception, such as a missing file or bad header, yields null.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun sampleAtLocationSync(filePath: String, lat: Double, lon: Double, productType: Double): Double? {
    val productId = productType.toInt()
    return try {
      val parsedFrame = decodeCachedFrame(filePath, productId)
      sampleFrameAtLocation(parsedFrame, lat, lon)
    } catch (_: Exception) {
      null
    }
  }

  /**
   * State is created once per key, but mapView is replaced on every call. When the style is still
   * null no layer is added, and the next call tries again. Anchors are tried in list order and the
   * layer goes below the first that exists; otherwise it goes on top. If adding fails, the error
   * is logged and the state is still returned, so later setters still reach the host.
   */
  private fun ensureLayerState(mapTag: Int, layerSlot: String, mapView: MapView): Level2LayerState {
    val key = layerStateKey(mapTag, layerSlot)
    val state = stateByKey.getOrPut(key) { Level2LayerState(layerIdFor(mapTag, layerSlot)) }
    state.mapView = mapView

    val style = mapView.mapboxMap.style
    if (style != null && !style.styleLayerExists(state.layerId)) {
      val radarLayerAnchors = listOf(
        "anchor-radar-under-roads",
        "anchor-radar",
        "road-primary",
        "road-label",
        "anchor-bottom"
      )
      val anchorLayerId = radarLayerAnchors.firstOrNull { style.styleLayerExists(it) }
      try {
        if (anchorLayerId != null) {
          style.addLayerBelow(CustomLayer(state.layerId, state.host), anchorLayerId)
        } else {
          style.addLayer(CustomLayer(state.layerId, state.host))
        }
      } catch (error: Exception) {
        Log.e("Level2RadarModule", "Failed to add custom layer", error)
      }
    }
    return state
  }

  /**
   * Does nothing when the UIManager module or the view is missing; there is no promise to settle.
   */
  private fun withMapViewSilent(mapTag: Int, block: (MapView) -> Unit) {
    val uiManager = reactApplicationContext.getNativeModule(UIManagerModule::class.java) ?: return
    uiManager.addUIBlock { nativeViewHierarchyManager: NativeViewHierarchyManager ->
      val resolvedView = nativeViewHierarchyManager.resolveView(mapTag)
      val mapView = resolveMapViewFromResolvedView(resolvedView) ?: return@addUIBlock
      block(mapView)
    }
  }

  /**
   * Exceptions from the lookup or from block are turned into a LEVEL2_VIEW_ERROR rejection.
   */
  private fun withMapView(mapTag: Int, promise: Promise, block: (MapView) -> Unit) {
    val uiManager = reactApplicationContext.getNativeModule(UIManagerModule::class.java) ?: return
    uiManager.addUIBlock { nativeViewHierarchyManager: NativeViewHierarchyManager ->
      try {
        val resolvedView = nativeViewHierarchyManager.resolveView(mapTag)
        val mapView = resolveMapViewFromResolvedView(resolvedView)
        if (mapView == null) {
          promise.reject("LEVEL2_MAPBOX_ERROR", "MapView not found for tag $mapTag")
          return@addUIBlock
        }
        block(mapView)
      } catch (error: Exception) {
        promise.reject("LEVEL2_VIEW_ERROR", error.message, error)
      }
    }
  }

  /**
   * Depth-first search where the first match wins. RNMBXMapView is tested before MapView and
   * ViewGroup so that its inner mapView is returned.
   */
  private fun resolveMapViewFromResolvedView(view: View?): MapView? {
    if (view == null) return null
    if (view is RNMBXMapView) {
      return view.mapView
    }
    if (view is MapView) {
      return view
    }
    if (view is ViewGroup) {
      val group = view
      for (index in 0 until group.childCount) {
        val child = group.getChildAt(index)
        val found = resolveMapViewFromResolvedView(child)
        if (found != null) {
          return found
        }
      }
    }
    return null
  }

  private fun loadFrame(filePath: String, productType: Int): ParsedL2Frame {
    val actualPath = if (filePath.startsWith("file://")) filePath.removePrefix("file://") else filePath
    val raw = File(actualPath).readBytes()
    val unzipped = gunzipIfNeeded(raw)
    val payload = selectProduct(unzipped, productType)
    return parseL2Frame(payload)
  }

  /**
   * 0x1F 0x8B is the gzip signature; other input comes back unchanged. The output starts at four
   * times the input size or 64 KiB, whichever is larger: 10 KB in gives 65536, 100 KB gives 400
   * KB.
   */
  private fun gunzipIfNeeded(data: ByteArray): ByteArray {
    if (data.size < 2) return data
    val b0 = data[0].toInt() and 0xFF
    val b1 = data[1].toInt() and 0xFF
    if (b0 != 0x1F || b1 != 0x8B) return data

    GZIPInputStream(ByteArrayInputStream(data)).use { gz ->
      val out = ByteArrayOutputStream(maxOf(data.size * 4, 65536))
      val buf = ByteArray(65536)
      while (true) {
        val read = gz.read(buf)
        if (read < 0) break
        out.write(buf, 0, read)
      }
      return out.toByteArray()
    }
  }

  /**
   * Little-endian container: the entry count is an unsigned short at offset 6, and the 10-byte
   * directory entries start at offset 8. Each entry holds a product byte at +0, a start int at +2
   * and a length int at +6. With 3 entries the directory ends at 38. Entries that are empty, start
   * inside the directory or run past the end are skipped. The method returns the matching slice,
   * else the first valid slice, else the whole payload. Input without the container magic passes
   * through as a single frame.
   */
  private fun selectProduct(payload: ByteArray, productType: Int): ByteArray {
    if (payload.size < 8) return payload
    val dv = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
    val magic = dv.getInt(0)
    if (magic != 0x3143324C) return payload

    val count = dv.getShort(6).toInt() and 0xFFFF
    val dirStart = 8
    val dirEntry = 10
    val dirEnd = dirStart + count * dirEntry
    if (payload.size < dirEnd) return payload

    var first: ByteArray? = null
    for (i in 0 until count) {
      val off = dirStart + i * dirEntry
      val pType = payload[off].toInt() and 0xFF
      val start = dv.getInt(off + 2)
      val len = dv.getInt(off + 6)
      val end = start + len
      if (len <= 0 || start < dirEnd || end > payload.size) continue
      val slice = payload.copyOfRange(start, end)
      if (first == null) first = slice
      if (pType == productType) return slice
    }

    return first ?: payload
  }

  /**
   * The 40-byte little-endian header is followed by 2 bytes of azimuth per radial, then one byte
   * per gate in radial-major order. With 720 radials and 1832 gates the data starts at 1480 and is
   * 1,319,040 bytes long, so at least 1,320,520 bytes are required.
   */
  private fun parseL2Frame(payload: ByteArray): ParsedL2Frame {
    if (payload.size < 40) {
      throw IllegalArgumentException("L2 frame too small")
    }
    val dv = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
    val magic = dv.getInt(0)
    if (magic != 0x3150324C) throw IllegalArgumentException("Invalid L2 magic")

    // Site coordinates are stored as millionths of a degree: 35123456 becomes 35.123456.
    val siteLat = dv.getInt(12) / 1_000_000.0
    val siteLon = dv.getInt(16) / 1_000_000.0
    val productType = payload[20].toInt() and 0xFF
    val numRadials = dv.getShort(22).toInt() and 0xFFFF
    val numGates = dv.getShort(24).toInt() and 0xFFFF
    val firstGateMeters = dv.getShort(26).toInt()
    val gateSpacingMeters = dv.getShort(28).toInt()
    val scale = dv.getFloat(30)
    val offset = dv.getFloat(34)
    val elevationDeg = dv.getShort(38).toInt()

    val azStart = 40
    val azLen = 2 * numRadials
    val dataStart = azStart + azLen
    val dataLen = numRadials * numGates
    if (payload.size < dataStart + dataLen) {
      throw IllegalArgumentException("L2 payload truncated")
    }

    // Reads the same two bytes as azimuths[0], so firstAzimuthDegrees equals the first azimuth, or
    // 0.0 when there are no radials.
    val firstRadialTime = if (numRadials > 0) (dv.getShort(40).toInt() and 0xFFFF) / 100.0 else 0.0
    // Azimuths are stored as hundredths of a degree: 4500 becomes 45.0.
    val azimuths = DoubleArray(numRadials) { i ->
      val azInt = dv.getShort(azStart + i * 2).toInt() and 0xFFFF
      azInt / 100.0
    }

    val values = payload.copyOfRange(dataStart, dataStart + dataLen)

    // The bounding box uses 111,000 m per degree and widens longitude by 1/cos(lat). A first gate
    // of 2125 plus 1832 gates of 250 gives 460,125 m, which at latitude 35 is about ±4.15° of
    // latitude and ±5.06° of longitude.
    val rangeMeters = firstGateMeters + gateSpacingMeters * numGates
    val latDelta = (rangeMeters / 111_000.0)
    val lonDelta = rangeMeters / (111_000.0 * cos(siteLat * PI / 180.0))

    // The short read at offset 38 is passed on as nyquistCms.
    val meta = Level2RendererMeta(
      siteLat = siteLat,
      siteLon = siteLon,
      numRadials = numRadials,
      numGates = numGates,
      firstGateMeters = firstGateMeters,
      gateSpacingMeters = gateSpacingMeters,
      productType = productType,
      scale = scale,
      offset = offset,
      nyquistCms = elevationDeg,
      firstAzimuthDegrees = firstRadialTime,
      azimuthDegrees = azimuths,
      northLat = siteLat + latDelta,
      southLat = siteLat - latDelta,
      westLon = siteLon - lonDelta,
      eastLon = siteLon + lonDelta
    )

    return ParsedL2Frame(meta = meta, values = values)
  }

  /**
   * Uses a flat-earth approximation with radius 6,371,000 m, and azimuth runs clockwise from north
   * in [0, 360). Dividing by cos(0.5°) turns ground distance into beam range, and +0.5 before
   * floor rounds to the nearest gate. For 10,000 m, a first gate of 2125 and spacing of 250, the
   * gate is floor(32.0) = 32. Stored bytes 0 and 1, and scale at or below 1e-4, return null.
   * Otherwise byte 100 with offset 66 and scale 2 yields 17.0.
   */
  private fun sampleFrameAtLocation(frame: ParsedL2Frame, lat: Double, lon: Double): Double? {
    val meta = frame.meta
    if (meta.numRadials <= 0 || meta.numGates <= 0 || meta.gateSpacingMeters <= 0) return null
    val deltaLat = (lat - meta.siteLat) * (PI / 180.0)
    val deltaLon = (lon - meta.siteLon) * (PI / 180.0)
    val x = deltaLon * cos(meta.siteLat * (PI / 180.0)) * 6_371_000.0
    val y = deltaLat * 6_371_000.0
    val distance = hypot(x, y)
    val azimuth = (atan2(x, y) * (180.0 / PI) + 360.0) % 360.0
    val gateRaw = (distance / max(cos(0.5 * (PI / 180.0)), 0.001) - meta.firstGateMeters) / meta.gateSpacingMeters + 0.5
    val gate = floor(gateRaw).toInt()
    if (gate < 0 || gate >= meta.numGates) return null
    val radial = nearestRadialIndex(azimuth, meta.azimuthDegrees)
    if (radial < 0 || radial >= meta.numRadials) return null
    val value = frame.values[radial * meta.numGates + gate].toInt() and 0xFF
    if (value <= 1 || meta.scale <= 1e-4f) return null
    return (value.toDouble() - meta.offset) / meta.scale
  }

  /**
   * The difference is folded into [0, 180] across north: azimuth 359 against radial 1 gives 2. The
   * strict < keeps the earlier index on ties, and an empty array gives -1.
   */
  private fun nearestRadialIndex(azimuth: Double, azimuths: DoubleArray): Int {
    if (azimuths.isEmpty()) return -1
    var bestIndex = 0
    var bestDiff = Double.MAX_VALUE
    for (i in azimuths.indices) {
      val diff = abs(((azimuth - azimuths[i] + 540.0) % 360.0) - 180.0)
      if (diff < bestDiff) {
        bestDiff = diff
        bestIndex = i
      }
    }
    return bestIndex
  }

  /**
   * addListener and removeListeners accept event-emitter subscription calls and do nothing.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

}
