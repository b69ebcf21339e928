/*
 * Renders MRMS radar frames as a Mapbox custom layer, one per React map tag, and serves timeline
 * scrubbing, downloads and point sampling for React Native. Frame files are read from disk into an
 * LRU cache of compressed bytes, either by pre-cache passes on ioExecutor or on demand on
 * decodeExecutor. On decodeExecutor they are inflated into one shared direct buffer, and the layer
 * host receives that buffer on the main thread while inflateBufferLock is held. Each render
 * request bumps renderGeneration, and every queued step compares its captured generation so
 * superseded requests resolve false instead of drawing. Style setters and first-time layer
 * creation go through UI-manager blocks that find the MapView behind the React tag.
 */
package com.dorvevan.wiseweather

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.net.Uri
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
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.UIManagerModule
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxExperimental
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.CustomLayer
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerBelow
import com.rnmapbox.rnmbx.components.mapview.RNMBXMapView
import org.brotli.dec.BrotliInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater

@OptIn(MapboxExperimental::class)
class MRMSRadarModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  /**
   * One timeline slot. fallback describes the grid when the file has no MRMS header.
   */
  private data class TimelineEntry(
    val filePath: String,
    val fallback: FallbackFrameMeta
  )

  /**
   * Keyed by React view tag. The map is concurrent because entries are read on the calling thread
   * and by decode tasks, and are created inside UI blocks.
   */
  private val stateByMapTag = ConcurrentHashMap<Int, MRMSLayerState>()

  // LRU cache for compressed MRMS files.
  private val compressedFrameCache = Collections.synchronizedMap(CompressedFrameCache())
  // Parsed frames used by sample-at-location, held so repeated samples do not decode the
  // entire frame each call. Cleared under memory pressure.
  private val decodedSampleCache = Collections.synchronizedMap(LinkedHashMap<String, ParsedFrame>())

  // Timeline of frames set by React Native; setFrameIndex looks frames up by index.
  @Volatile private var timeline: List<TimelineEntry> = emptyList()

  // Single-thread executors: one for frame decoding, one for disk reads and download coordination.
  private val decodeExecutor = Executors.newSingleThreadExecutor()
  /**
   * Single-threaded, so preloads, timeline pre-cache passes and download coordination run one
   * after another. A download batch holds this thread while it waits on its futures, which delays
   * pre-caching queued behind it.
   */
  private val ioExecutor = Executors.newSingleThreadExecutor()
  // Bounded pool for parallel frame downloads.
  private val downloadExecutor = Executors.newFixedThreadPool(8)

  // Reused scratch buffer for inflater.inflate() — allocate once, reuse every decode.
  private val readChunkBuffer = ByteArray(128 * 1024)

  companion object {
    /**
     * Same bound that CompressedFrameCache enforces when it evicts entries above 30.
     */
    private const val MAX_COMPRESSED_CACHE_SIZE   = 30
    /**
     * Under memory pressure only the 8 most recently accessed compressed frames are kept.
     */
    private const val COMPRESSED_MEMORY_PRESSURE_TRIM_TARGET = 8
    /**
     * The first inflate buffer is at least this big. The gzip path also falls back to this size
     * when the trailer gives no usable length.
     */
    private const val INITIAL_DECOMPRESSED_BUFFER_SIZE = 2 * 1024 * 1024  // 2 MB
    /**
     * Initial capacity of the output streams in parseFrameAllocating, so a payload up to this size
     * is gathered without the stream regrowing.
     */
    private const val EXPECTED_DECOMPRESSED_SIZE = 33_554_496

  }

  // Drops cached frames under memory pressure.
  private val componentCallbacks = object : ComponentCallbacks2 {
    override fun onTrimMemory(level: Int) {
      // Fires for every level at or above TRIM_MEMORY_RUNNING_LOW (10), which already takes in the
      // background levels (40 and up).
      if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
          || level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
        // Keeps the newest 8 compressed frames and empties the sample cache. The shared inflate
        // buffer is kept, because the next decode would need it again.
        trimCompressedCache(COMPRESSED_MEMORY_PRESSURE_TRIM_TARGET)
        decodedSampleCache.clear()
      }
    }
    // Same trimming as onTrimMemory, for devices that report only the older low-memory signal.
    override fun onLowMemory() {
      trimCompressedCache(COMPRESSED_MEMORY_PRESSURE_TRIM_TARGET)
      decodedSampleCache.clear()
    }
    // Configuration changes leave the caches alone.
    override fun onConfigurationChanged(newConfig: Configuration) = Unit
  }

  // Scratch direct ByteBuffer for gzip/brotli decompression.
  // Allocated on demand, grown only if a larger payload appears.
  private var inflateDirectBuffer: ByteBuffer? = null
  // Held while inflateDirectBuffer is written by a decode or read by an upload.
  private val inflateBufferLock = Any()

  /**
   * Registered for the module's lifetime; invalidate unregisters the callbacks.
   */
  init {
    reactContext.registerComponentCallbacks(componentCallbacks)
  }

  /**
   * Only ever replaces the buffer with a larger one and never copies old bytes into it, so callers
   * that grow mid-stream copy the written part themselves. The first allocation is at least 2 MB,
   * and each growth at least doubles: with a 2 MB buffer, needing 3 MB gives 4 MB, while needing
   * 10 MB gives 10 MB. Little-endian order makes the header's getInt and getShort reads
   * little-endian. Callers run under inflateBufferLock.
   */
  private fun ensureInflateCapacity(needed: Int) {
    val current = inflateDirectBuffer
    if (current != null && current.capacity() >= needed) return
    val newCap = when {
      current == null -> maxOf(INITIAL_DECOMPRESSED_BUFFER_SIZE, needed)
      else -> maxOf(needed, current.capacity() * 2)
    }
    Log.d("MRMSRadarModule", "[BUFFER] ${if (current == null) "Allocating" else "Growing"} inflateDirectBuffer: ${current?.capacity()?.let { "$it → $newCap" } ?: "$newCap"}")
    inflateDirectBuffer = ByteBuffer.allocateDirect(newCap).order(ByteOrder.LITTLE_ENDIAN)
  }

  /**
   * Throws IllegalStateException until the first decode allocates the buffer, and again after
   * invalidate clears it.
   */
  private fun requireInflateBuffer(): ByteBuffer = inflateDirectBuffer ?: error("inflateDirectBuffer has not been allocated")

  /**
   * Reads the gzip trailer's last four bytes as a little-endian length of the uncompressed data,
   * modulo 2^32. For example, trailing bytes 40 42 0F 00 give 0x000F4240 = 1,000,000. Zero, and
   * sizes of 2^31 or more that come out negative as an Int, give null so the caller uses its
   * default size.
   */
  private fun readGzipUncompressedSize(data: ByteArray): Int? {
    if (data.size < 4) return null
    val b0 = data[data.size - 4].toInt() and 0xFF
    val b1 = (data[data.size - 3].toInt() and 0xFF) shl 8
    val b2 = (data[data.size - 2].toInt() and 0xFF) shl 16
    val b3 = (data[data.size - 1].toInt() and 0xFF) shl 24
    val size = b0 or b1 or b2 or b3
    return size.takeIf { it > 0 }
  }

  // Reusable inflater, reset for each gzip frame.
  private val reusableInflater = Inflater(/* nowrap = */ true)  // raw DEFLATE, no gzip header

  /**
   * Promise resolution after background work, and all renderer updates, are posted to the main
   * looper through this handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  // Tracks the current render generation so stale async decodes are dropped.
  private val renderGeneration = AtomicInteger(0)
  // Most recently requested scrub index; setTimeline centres pre-caching on it.
  private val latestRequestedScrubIndex = AtomicInteger(-1)

  /**
   * Name under which JavaScript finds this module among the native modules.
   */
  override fun getName(): String {
    return "MRMSRadarModule"
  }

  /**
   * Unregisters first so a trim callback cannot run during teardown. end() frees the inflater's
   * native memory, so no decode may use it afterwards. shutdownNow interrupts running tasks and
   * drops queued ones without running them, so their promises are never settled.
   */
  override fun invalidate() {
    reactApplicationContext.unregisterComponentCallbacks(componentCallbacks)
    decodedSampleCache.clear()
    inflateDirectBuffer = null
    reusableInflater.end()
    decodeExecutor.shutdownNow()
    ioExecutor.shutdownNow()
    downloadExecutor.shutdownNow()
    super.invalidate()
  }

  /**
   * Resolves true without any check, so JavaScript can tell that the native path exists.
   */
  @ReactMethod
  fun isNativeRendererAvailable(promise: Promise) {
    promise.resolve(true)
  }

  /**
   * Renders a frame by file path: ring texture hit if it is already on the GPU,
   * otherwise async zero-alloc decode.
   */
  @ReactMethod
  fun setFrameData(mapTag: Int, filePath: String, frameMeta: ReadableMap, promise: Promise) {
    // Start time for the timing logs. The generation taken next marks this call as the newest
    // render request.
    val t0 = System.nanoTime()
    // Invalidate any pending async scrub results so they are discarded when they finish.
    val gen = renderGeneration.incrementAndGet()

    // ── Ring fast path (fire if this frame is already on GPU) ────────────────
    val state = stateByMapTag[mapTag]
    // Fast path when the host already holds a texture for this path: no disk read or decode, only
    // a bind and a repaint. Unlike setFrameIndex, it does not require a stored MapView.
    if (state?.host?.hasTextureForKey(filePath) == true) {
      Log.d("MRMSRadarModule", "[SCRUB] setFrameData RING HIT — ${(System.nanoTime() - t0) / 1000}µs")
      // The generation is checked again on the main thread, because a newer request may arrive
      // while this post is queued. A superseded call resolves false.
      mainHandler.post {
        if (renderGeneration.get() != gen) { promise.resolve(false); return@post }
        val tR = System.nanoTime()
        state.host.bindRingTexture(filePath)
        state.mapView?.getMapboxMap()?.triggerRepaint()
        val tRE = System.nanoTime()
        Log.d("MRMSRadarModule", "[SCRUB] setFrameData ring bind — render=${(tRE - tR) / 1000}µs total=${(tRE - t0) / 1000}µs")
        promise.resolve(true)
      }
      return
    }

    // ── Async zero-alloc disk decode → direct buffer → GPU ───────────────────
    Log.d("MRMSRadarModule", "[SCRUB] setFrameData MISS — async zero-alloc decode...")
    // The metadata map is read on the calling thread before the task is queued. It is used only
    // when the file has no MRMS header.
    val fallback = fallbackFromMap(frameMeta)
    decodeExecutor.submit {
      try {
        // Skips the disk read and decode when a newer request arrived while this task waited in
        // the queue.
        if (renderGeneration.get() != gen) { promise.resolve(false); return@submit }
        // A cache miss reads the file from disk, and the read also puts it into the compressed
        // cache for later scrubs.
        val cached = getCompressedFrame(filePath) ?: readAndCacheCompressedFrame(filePath, fallback)
        val info   = decodeFrameZeroAlloc(cached.fileData, cached.fallback, filePath)
        val tD     = System.nanoTime()
        Log.d("MRMSRadarModule", "[SCRUB] setFrameData decode=${(tD - t0) / 1000}µs")
        // Passes -1 as the scrub index because this call has no timeline position; the index only
        // appears in logs.
        applyDecodedToRenderer(mapTag, filePath, info, gen, t0, -1, promise)
      } catch (e: Exception) {
        // Unlike setFrameIndex, a failure here rejects the promise instead of resolving false.
        promise.reject("MRMS_FRAME_ERROR", e.message, e)
      }
    }
  }

  /**
   * Reads the given frame files into the compressed-frame cache in the background.
   */
  @ReactMethod
  fun preloadFrames(frames: ReadableArray, promise: Promise) {
    // Entries without filePath or meta are skipped quietly. Paths already cached at call time are
    // never queued.
    val items = mutableListOf<FrameDesc>()
    for (i in 0 until frames.size()) {
      val entry = frames.getMap(i) ?: continue
      val filePath = entry.getString("filePath") ?: continue
      val meta = entry.getMap("meta") ?: continue
      if (getCompressedFrame(filePath) == null) {
        items.add(FrameDesc(filePath, fallbackFromMap(meta)))
      }
    }
    // With nothing to read, the promise resolves at once without touching ioExecutor.
    if (items.isEmpty()) {
      promise.resolve(true)
      return
    }
    // Reads run one by one. A failed file is only logged and the rest continue, so the promise
    // resolves true even when some reads fail.
    ioExecutor.submit {
      for ((filePath, fallback) in items) {
        try {
          readAndCacheCompressedFrame(filePath, fallback)
        } catch (e: Exception) {
          Log.e("MRMSRadarModule", "preload failed for $filePath", e)
        }
      }
      mainHandler.post { promise.resolve(true) }
    }
  }

  /**
   * Bulk-download compressed MRMS blobs to disk in parallel.
   * Runs off the main thread; promise resolves after all downloads finish.
   */
  @ReactMethod
  fun downloadFramesToDisk(frames: ReadableArray, promise: Promise) {
    // Entries without url or filePath are skipped. Result rows follow this filtered list, not the
    // raw input indices.
    val descriptors = mutableListOf<DownloadDesc>()
    for (i in 0 until frames.size()) {
      val entry = frames.getMap(i) ?: continue
      val url = entry.getString("url") ?: continue
      val filePath = entry.getString("filePath") ?: continue
      descriptors.add(DownloadDesc(i, url, filePath))
    }
    // The empty summary has no elapsedMs key, unlike the summary built after real work.
    if (descriptors.isEmpty()) {
      val empty = Arguments.createMap()
      empty.putInt("downloaded", 0)
      empty.putInt("cached", 0)
      empty.putInt("failed", 0)
      empty.putArray("results", Arguments.createArray())
      promise.resolve(empty)
      return
    }

    val startedAt = System.nanoTime()
    // All downloads go to the 8-thread pool at once. Waiting on the futures in submission order
    // keeps the results array in descriptor order, whatever order the downloads finish in.
    ioExecutor.submit {
      val futures = descriptors.map { desc ->
        downloadExecutor.submit(Callable { downloadFrameToDisk(desc.url, desc.filePath) })
      }
      val results = Arguments.createArray()
      var downloaded = 0
      var cached = 0
      var failed = 0
      for ((i, future) in futures.withIndex()) {
        val desc = descriptors[i]
        // downloadFrameToDisk catches its own errors, so this branch covers failures of the future
        // itself, such as interruption, which are reported as a failed row.
        val result = try {
          future.get()
        } catch (e: Exception) {
          mapOf("ok" to false, "filePath" to desc.filePath, "error" to (e.message ?: "download_failed"))
        }
        // Each row counts in exactly one bucket: cached, downloaded or failed.
        if (result["ok"] == true) {
          if (result["cached"] == true) cached++ else downloaded++
        } else {
          failed++
        }
        val row = Arguments.createMap()
        row.putBoolean("ok", result["ok"] == true)
        row.putBoolean("cached", result["cached"] == true)
        // status, byteLength and error appear only when the download result had them.
        row.putString("filePath", result["filePath"] as? String ?: desc.filePath)
        (result["status"] as? Int)?.let { row.putInt("status", it) }
        (result["byteLength"] as? Int)?.let { row.putInt("byteLength", it) }
        (result["error"] as? String)?.let { row.putString("error", it) }
        results.pushMap(row)
      }
      // Measured from the call, so the time spent waiting in ioExecutor's queue is included.
      val elapsedMs = ((System.nanoTime() - startedAt) / 1_000_000).toInt()
      val summary = Arguments.createMap()
      summary.putInt("downloaded", downloaded)
      summary.putInt("cached", cached)
      summary.putInt("failed", failed)
      summary.putInt("elapsedMs", elapsedMs)
      summary.putArray("results", results)
      // Resolution is posted to the main thread, like the other background completions.
      mainHandler.post { promise.resolve(summary) }
    }
  }

  /**
   * Returns a result map with ok, cached, filePath and, depending on the outcome, status,
   * byteLength or error.
   */
  private fun downloadFrameToDisk(urlString: String, filePath: String): Map<String, Any?> {
    val target = fileFromReactPath(filePath)
    target.parentFile?.mkdirs()
    // Any existing non-empty file counts as cached and is returned without contacting the server;
    // its contents are not checked.
    if (target.exists() && target.length() > 0) {
      return mapOf("ok" to true, "cached" to true, "filePath" to filePath)
    }

    // The body is written to a sibling .tmp file and moved into place only when complete, so the
    // target path never holds a partial download.
    val tmp = File(target.absolutePath + ".tmp")
    return try {
      val url = URL(urlString)
      // Firebase Performance wraps the connection so the request shows up in its network metrics.
      val connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
      // 15 s to connect and 30 s of silence between reads before the request fails with an
      // exception.
      connection.connectTimeout = 15_000
      connection.readTimeout = 30_000
      connection.requestMethod = "GET"
      connection.useCaches = false
      try {
        // Reading responseCode sends the request. A non-2xx status returns before any file is
        // created, and the finally block still disconnects.
        val status = connection.responseCode
        if (status !in 200..299) {
          return mapOf("ok" to false, "status" to status, "filePath" to filePath)
        }
        var byteLength = 0
        // Copies the body in 128 KB chunks and counts the bytes written.
        connection.inputStream.use { input ->
          FileOutputStream(tmp).use { output ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              output.write(buffer, 0, read)
              byteLength += read
            }
          }
        }
        // An empty body counts as a failure so that no zero-length file is left behind. Such a
        // file would also fail the cached check above on the next run.
        if (byteLength <= 0) {
          tmp.delete()
          return mapOf("ok" to false, "error" to "empty_response", "filePath" to filePath)
        }
        // The old target is deleted first, because renameTo can fail when the destination exists.
        // If the rename still fails, a copy followed by deleting the temp file has the same
        // result.
        if (target.exists()) target.delete()
        if (!tmp.renameTo(target)) {
          tmp.copyTo(target, overwrite = true)
          tmp.delete()
        }
        mapOf("ok" to true, "cached" to false, "filePath" to filePath, "byteLength" to byteLength)
      } finally {
        connection.disconnect()
      }
    } catch (e: Exception) {
      // Any exception, including one thrown after a partial write, removes the temp file so the
      // next attempt starts clean.
      tmp.delete()
      mapOf("ok" to false, "error" to (e.message ?: "download_failed"), "filePath" to filePath)
    }
  }

  private fun fileFromReactPath(filePath: String): File {
    val path = if (filePath.startsWith("file://")) {
      Uri.parse(filePath).path ?: filePath.removePrefix("file://")
    } else {
      filePath
    }
    return File(path)
  }

  /**
   * Stores the timeline of radar frames (newest last) and pre-caches frames that are not
   * cached yet: the newest frame first, then frames nearest the current scrub position
   * (or the newest frame on first open), alternating outward.
   */
  @ReactMethod
  fun setTimeline(mapTag: Int, frames: ReadableArray, promise: Promise) {
    // Paths from the previous timeline are recorded before it is replaced. Those frames are not
    // queued again even if they have since been evicted from the cache.
    val oldEntryByPath = timeline.associateBy { it.filePath }

    val newTimeline = mutableListOf<TimelineEntry>()
    // Entries without filePath or meta are dropped, so the indices that setFrameIndex receives
    // refer to this filtered list.
    for (i in 0 until frames.size()) {
      val entry     = frames.getMap(i) ?: continue
      val filePath  = entry.getString("filePath") ?: continue
      val meta      = entry.getMap("meta") ?: continue
      newTimeline.add(TimelineEntry(filePath, fallbackFromMap(meta)))
    }
    // The new list is published (volatile) before pre-caching starts, so setFrameIndex calls made
    // right after use it.
    timeline = newTimeline

    // The newest frame is last; -1 marks an empty timeline.
    val newestIndex = if (newTimeline.isNotEmpty()) newTimeline.size - 1 else -1
    val currentScrubIndex = latestRequestedScrubIndex.get()
    // Pre-caching is centred on the last requested scrub index if that index is still valid in the
    // new list, and on the newest frame otherwise.
    val preCacheAnchorIndex = when {
      newTimeline.isEmpty() -> -1
      currentScrubIndex in newTimeline.indices -> currentScrubIndex
      else -> newestIndex
    }

    // Reset the scrub index and stop any pre-cache pass started for an older timeline.
    latestRequestedScrubIndex.set(-1)
    // A running pre-cache pass sees the new value and stops before its next file.
    timelinePreCacheGeneration++
    val gen = timelinePreCacheGeneration

    // Only frames that are new to this timeline and not in the compressed cache get queued.
    val missingEntries = newTimeline.filter { entry ->
      oldEntryByPath.containsKey(entry.filePath).not() && getCompressedFrame(entry.filePath) == null
    }

    val missingByPath = missingEntries.associateByTo(HashMap(missingEntries.size)) { it.filePath }
    val prioritizedEntries = ArrayList<TimelineEntry>(missingEntries.size)
    val queuedPaths = HashSet<String>(missingEntries.size)
    // The walk queues the newest frame, then the anchor, then neighbours alternating outward. With
    // 5 frames and anchor 2: maxRadius = max(2, 2) = 2 and the order is 4, 2, 1, 3, 0. Frames that
    // are not missing are marked seen but not queued.
    if (newTimeline.isNotEmpty()) {
      appendIfNew(newTimeline, queuedPaths, missingByPath, prioritizedEntries, newestIndex)
      appendIfNew(newTimeline, queuedPaths, missingByPath, prioritizedEntries, preCacheAnchorIndex)
      val maxRadius = maxOf(preCacheAnchorIndex, newTimeline.size - 1 - preCacheAnchorIndex)
      for (radius in 1..maxRadius) {
        appendIfNew(newTimeline, queuedPaths, missingByPath, prioritizedEntries, preCacheAnchorIndex - radius)
        appendIfNew(newTimeline, queuedPaths, missingByPath, prioritizedEntries, preCacheAnchorIndex + radius)
      }
    }
    // Adds any missing entry that the walk did not queue. queuedPaths keeps each path once, so a
    // path repeated in the timeline is loaded once.
    if (prioritizedEntries.size < missingEntries.size) {
      for (entry in missingEntries) {
        if (queuedPaths.add(entry.filePath)) {
          prioritizedEntries.add(entry)
        }
      }
    }

    if (prioritizedEntries.isNotEmpty()) {
      Log.d("MRMSRadarModule", "[TIMELINE] ${newTimeline.size} total, ${prioritizedEntries.size} new to pre-cache (newest=$newestIndex center=$preCacheAnchorIndex)")
      // Only fills the compressed cache and does not decode. Failures are ignored, and a newer
      // setTimeline ends the pass early.
      ioExecutor.submit {
        for (entry in prioritizedEntries) {
          if (timelinePreCacheGeneration != gen) break
          try {
            readAndCacheCompressedFrame(entry.filePath, entry.fallback)
          } catch (_: Exception) {}
        }
      }
    } else {
      Log.d("MRMSRadarModule", "[TIMELINE] ${newTimeline.size} frames set (all cached)")
    }

    // Resolves without waiting for pre-caching to finish.
    promise.resolve(true)
  }

  /**
   * Negative or out-of-range indices are ignored by getOrNull. A path is marked seen even when it
   * is not missing, so a cached frame is never queued by a later step.
   */
  private fun appendIfNew(
    entries: List<TimelineEntry>,
    seen: HashSet<String>,
    byPath: HashMap<String, TimelineEntry>,
    ordered: ArrayList<TimelineEntry>,
    entryIndex: Int,
  ) {
    val entry = entries.getOrNull(entryIndex) ?: return
    if (!seen.add(entry.filePath)) return
    val match = byPath[entry.filePath] ?: return
    ordered.add(match)
  }

  // Incremented by setTimeline so a pre-cache pass for an older timeline stops early.
  @Volatile private var timelinePreCacheGeneration = 0

  /**
   * Primary scrub path — ring texture hit, otherwise async zero-alloc decode with a
   * stale-generation guard.
   */
  @ReactMethod
  fun setFrameIndex(mapTag: Int, index: Int, promise: Promise) {
    // Start time for the timing logs.
    val t0 = System.nanoTime()
    // Bumping the generation invalidates every queued or in-flight render from earlier calls.
    val gen = renderGeneration.incrementAndGet()
    // Stored so that a following setTimeline can centre pre-caching here; setTimeline then resets
    // it to -1.
    latestRequestedScrubIndex.set(index)

    // Out-of-range indices resolve false without rendering.
    val entry = timeline.getOrNull(index)
    if (entry == null) {
      Log.d("MRMSRadarModule", "[SCRUB] setFrameIndex($index) OUT OF RANGE (tl.size=${timeline.size})")
      promise.resolve(false)
      return
    }

    // ── Ring fast path ────────────────────────────────────────────────────────
    val state = stateByMapTag[mapTag]
    // Fast path when the host already holds a texture for this path. It also requires a MapView
    // stored by an earlier ensureLayerState.
    if (state?.host?.hasTextureForKey(entry.filePath) == true && state.mapView != null) {
      mainHandler.post {
        if (renderGeneration.get() != gen) { promise.resolve(false); return@post }
        val tR = System.nanoTime()
        state.host.bindRingTexture(entry.filePath)
        state.mapView?.getMapboxMap()?.triggerRepaint()
        val tRE = System.nanoTime()
        Log.d("MRMSRadarModule", "[SCRUB] setFrameIndex($index) RING HIT — total=${(tRE - t0) / 1000}µs render=${(tRE - tR) / 1000}µs")
        promise.resolve(true)
      }
      return
    }

    // ── Cache hit: async zero-alloc decode → direct buffer → GPU ─────────────
    val cached = getCompressedFrame(entry.filePath)
    // The compressed bytes are captured here, so the decode still works if the cache evicts the
    // entry before the task runs.
    if (cached != null) {
      Log.d("MRMSRadarModule", "[SCRUB] setFrameIndex($index) CACHE HIT — async decode...")

      decodeExecutor.submit {
        try {
          // First generation check: skip decoding if a newer request arrived while this task was
          // queued.
          if (renderGeneration.get() != gen) { promise.resolve(false); return@submit }

          val info = decodeFrameZeroAlloc(cached.fileData, cached.fallback, entry.filePath)
          val tD = System.nanoTime()

          // Second check: decoding can take long, and a request that arrives meanwhile makes this
          // result stale before upload.
          if (renderGeneration.get() != gen) {
            Log.d("MRMSRadarModule", "[SCRUB] setFrameIndex($index) drop stale after decode gen=$gen")
            promise.resolve(false); return@submit
          }

          Log.d("MRMSRadarModule", "[SCRUB] setFrameIndex($index) decoded=${(tD - t0) / 1000}µs")

          applyDecodedToRenderer(mapTag, entry.filePath, info, gen, t0, index, promise)
        } catch (e: Exception) {
          Log.e("MRMSRadarModule", "[SCRUB] setFrameIndex($index) decode error", e)
          // Decode errors are logged and resolve false, so scrubbing on the JavaScript side does
          // not see a rejection.
          promise.resolve(false)
        }
      }
      return
    }

    // ── Pre-cache miss: disk read + decode, then zero-alloc GPU upload ───────
    // Runs on decodeExecutor and re-checks the cache before reading from disk.
    Log.d("MRMSRadarModule", "[SCRUB] setFrameIndex($index) CACHE MISS — disk read + decode...")

    // Runs on the same single decode thread, so disk reads for misses are serialized with decodes.
    decodeExecutor.submit {
      try {
        if (renderGeneration.get() != gen) { promise.resolve(false); return@submit }

        // Checks the cache again, since a pre-cache pass on ioExecutor may have loaded the file
        // after this call was made.
        val cached2 = getCompressedFrame(entry.filePath) ?: readAndCacheCompressedFrame(entry.filePath, entry.fallback)

        val info2 = decodeFrameZeroAlloc(cached2.fileData, cached2.fallback, entry.filePath)
        val tD = System.nanoTime()

        if (renderGeneration.get() != gen) {
          Log.d("MRMSRadarModule", "[SCRUB] setFrameIndex($index) drop stale after decode gen=$gen")
          promise.resolve(false); return@submit
        }

        Log.d("MRMSRadarModule", "[SCRUB] setFrameIndex($index) decoded=${(tD - t0) / 1000}µs")

        applyDecodedToRenderer(mapTag, entry.filePath, info2, gen, t0, index, promise)
      } catch (e: Exception) {
        Log.e("MRMSRadarModule", "[SCRUB] setFrameIndex($index) decode error", e)
        promise.resolve(false)
      }
    }
  }

  /**
   * Shared helper: push a DirectByteBuffer to the renderer and trigger repaint on the main thread.
   * Captures [generation] so stale updates are silently dropped.
   */
  private fun applyDecodedToRenderer(
    mapTag: Int,
    filePath: String,
    info: DecodedFrameInfo,
    generation: Int,
    t0: Long,
    scrubIndex: Int,
    promise: Promise,
  ) {
    // The upload reads info.valueOffset to info.valueOffset + valueSize from the shared inflate
    // buffer. Decodes come only from setFrameData and setFrameIndex, and each bumps the generation
    // before queuing. So if a later decode overwrites the buffer before this post runs, the
    // generation check fails and this call resolves false.
    val buf = requireInflateBuffer()
    val state = stateByMapTag[mapTag]
    // With a known MapView the upload is posted straight to the main thread, which avoids a
    // UI-manager lookup.
    if (state != null && state.mapView != null) {
      mainHandler.post {
        synchronized(inflateBufferLock) {
        // Checked while holding the lock, so no decode can write the buffer between this check and
        // the upload.
        if (renderGeneration.get() != generation) { promise.resolve(false); return@post }
        val tG0 = System.nanoTime()
        state.host.updateProductType(info.productType, info.scaleMax)
        state.host.updateFrameFromDirectBuffer(filePath, buf, info.valueOffset, info.valueSize, info.meta)
        state.mapView?.getMapboxMap()?.triggerRepaint()
        val tG1 = System.nanoTime()
        Log.d("MRMSRadarModule", "[SCRUB] setFrameIndex($scrubIndex) ZERO-ALLOC done — render=${(tG1 - tG0) / 1000}µs total=${(tG1 - t0) / 1000}µs")
        promise.resolve(true)
        }
      }
    } else {
      // Without a stored MapView, the view is resolved from the React tag and the layer is created
      // first. The upload then runs in the same UI block.
      withMapView(mapTag, promise) { mapView ->
        synchronized(inflateBufferLock) {
        if (renderGeneration.get() != generation) { promise.resolve(false); return@withMapView }
        val state = ensureLayerState(mapTag, mapView)
        state.host.updateProductType(info.productType, info.scaleMax)
        state.host.updateFrameFromDirectBuffer(filePath, buf, info.valueOffset, info.valueSize, info.meta)
        mapView.getMapboxMap().triggerRepaint()
        promise.resolve(true)
        }
      }
    }
  }

  /**
   * Blocking synchronous method: it runs on the JavaScript thread and returns the value directly,
   * so it never reads from disk. It returns null for uncached files, points outside the grid and
   * no-data cells.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun sampleAtLocationSync(filePath: String, lat: Double, lon: Double): Double? {
    try {
      // Uses its own full parse instead of the shared inflate buffer. Clearing before the insert
      // means only the most recently sampled file stays decoded.
      val decoded = decodedSampleCache[filePath] ?: run {
        val cached = getCompressedFrame(filePath) ?: return null
        parseFrameAllocating(cached.fileData, cached.fallback, filePath).also {
          decodedSampleCache.clear()
          decodedSampleCache[filePath] = it
        }
      }

      val ni = decoded.meta.ni
      val nj = decoded.meta.nj
      // At least two cells per axis are needed to compute a grid spacing.
      if (ni <= 1 || nj <= 1) return null

      val north = decoded.meta.northLat
      val west = decoded.meta.westLon
      val south = decoded.meta.southLat
      val east = decoded.meta.eastLon

      val minLat = minOf(south, north)
      val maxLat = maxOf(south, north)
      val minLon = minOf(west, east)
      val maxLon = maxOf(west, east)
      // The bounds test includes the edges and works whichever of north and south is larger.
      if (lat < minLat || lat > maxLat || lon < minLon || lon > maxLon) return null

      val latRange = south - north
      val lonRange = east - west
      val dLat = latRange / (nj - 1)
      val dLon = lonRange / (ni - 1)
      if (dLat == 0.0 || dLon == 0.0) return null

      // Rows are counted down from the more northern edge. Example: north 50, south 20, nj 31
      // gives dLat = -1; lat 45 gives rowFromTop 5, which becomes rowFromBottom 25. With west
      // -130, east -60 and ni 71, lon -100 gives col 30.
      val latTopRow = maxOf(north, south)
      val rowFromTop = Math.round((latTopRow - lat) / kotlin.math.abs(dLat)).toInt()
      val col = Math.round((lon - west) / dLon).toInt()

      // Grids with nj of 4096 are indexed from the top row, matching the north/south swap in the
      // decoders. Other grids are indexed from the bottom.
      val rowFromBottom = if (nj == 4096) rowFromTop else (nj - 1) - rowFromTop
      val clampedRow = rowFromBottom.coerceIn(0, nj - 1)
      val clampedCol = col.coerceIn(0, ni - 1)
      val idx = (clampedRow * ni) + clampedCol
      // Product type 3 stores a little-endian float per cell, so the cell index is scaled by 4.
      // Infinite and NaN values mean no data.
      return if (decoded.productType == 3) {
        val i = idx * 4
        if (i + 4 > decoded.values.size) return null
        val bits = ByteBuffer.wrap(decoded.values, i, 4).order(ByteOrder.LITTLE_ENDIAN).int
        val f = Float.fromBits(bits)
        if (f.isInfinite() || f.isNaN()) null else f.toDouble()
      } else {
        val value = decoded.values[idx].toInt() and 0xFF
        // 255 marks no data; other byte values are scaled by product type.
        if (value == 255) null else {
          // Type 2 returns the byte code as is. Type 1 scales 0..254 to 0..scaleMax (scaleMax 100,
          // byte 127 gives 50). Type 4 maps 0..254 onto -scaleMax..scaleMax (127 gives 0). All
          // other types subtract 32 (byte 82 gives 50).
          if (decoded.productType == 2) value.toDouble()
          else if (decoded.productType == 1 && decoded.scaleMax > 0f) (value / 254.0) * decoded.scaleMax
          else if (decoded.productType == 4 && decoded.scaleMax > 0f) ((value / 254.0) * 2.0 - 1.0) * decoded.scaleMax
          else (value - 32).toDouble()
        }
      }
    } catch (_: Exception) {
      // Any failure while parsing or indexing is reported as no value.
      return null
    }
  }

  @ReactMethod
  fun setOpacity(mapTag: Int, opacity: Double, promise: Promise) {
    // Each setter runs in a UI block and creates the layer state and layer if needed, so settings
    // can be applied before the first frame arrives.
    withMapView(mapTag, promise) { mapView ->
      val state = ensureLayerState(mapTag, mapView)
      state.host.updateOpacity(opacity)
      mapView.getMapboxMap().triggerRepaint()
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun setSmoothing(mapTag: Int, smoothing: Double, promise: Promise) {
    withMapView(mapTag, promise) { mapView ->
      val state = ensureLayerState(mapTag, mapView)
      state.host.updateSmoothing(smoothing)
      mapView.getMapboxMap().triggerRepaint()
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun setPalette(mapTag: Int, palette: String, promise: Promise) {
    withMapView(mapTag, promise) { mapView ->
      val state = ensureLayerState(mapTag, mapView)
      state.host.updatePalette(palette)
      mapView.getMapboxMap().triggerRepaint()
      // Resolves with the palette string instead of true.
      promise.resolve(palette)
    }
  }

  @ReactMethod
  fun setDbzRange(mapTag: Int, minDbz: Double, maxDbz: Double, promise: Promise) {
    withMapView(mapTag, promise) { mapView ->
      val state = ensureLayerState(mapTag, mapView)
      state.host.updateDbzRange(minDbz, maxDbz)
      mapView.getMapboxMap().triggerRepaint()
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun clear(mapTag: Int, promise: Promise) {
    // Removes both the state and the style layer. The next setter or frame call creates them again
    // through ensureLayerState.
    withMapView(mapTag, promise) { mapView ->
      val state = stateByMapTag.remove(mapTag)
      val style = mapView.mapboxMap.style
      // The style is null until it has loaded. In that case only the state is dropped.
      if (state != null && style != null && style.styleLayerExists(state.layerId)) {
        style.removeStyleLayer(state.layerId)
      }
      promise.resolve(true)
    }
  }

  private fun ensureLayerState(mapTag: Int, mapView: MapView): MRMSLayerState {
    // One state per tag. The layer id embeds the tag, so maps have distinct custom layers.
    val state = stateByMapTag.getOrPut(mapTag) {
      Log.d("MRMSRadarModule", "[LAYER] Creating new MRMSLayerState for mapTag=$mapTag")
      MRMSLayerState(layerId = "mrms-native-layer-$mapTag")
    }

    // The MapView is refreshed on every call, so a recreated view replaces the old reference.
    state.mapView = mapView
    val style = mapView.mapboxMap.style

    // The layer is added only when the style has loaded and lacks it. With no style yet, the state
    // is returned without a layer, and a later call adds it.
    if (style != null && !style.styleLayerExists(state.layerId)) {
      val insertionAnchor = resolveInsertionAnchor(style)

      try {
        if (insertionAnchor != null) {
          Log.d("MRMSRadarModule", "[LAYER] Adding custom layer '${state.layerId}' below '$insertionAnchor'")

          style.addLayerBelow(
            CustomLayer(state.layerId, state.host),
            insertionAnchor,
          )
        } else {
          Log.w("MRMSRadarModule", "[LAYER] No insertion anchor found, adding custom layer '${state.layerId}' with default placement")

          style.addLayer(
            CustomLayer(state.layerId, state.host),
          )
        }

        Log.d("MRMSRadarModule", "[LAYER] Custom layer added successfully")
      } catch (error: Exception) {
        Log.e("MRMSRadarModule", "[LAYER] Failed to add custom layer: ${error.message}", error)
      }
    }

    return state
  }

  /**
   * Returns the first candidate that exists in the style. For example, a style with no anchor
   * layers but with road-primary places the radar below road-primary.
   */
  private fun resolveInsertionAnchor(style: Style): String? {
    val candidates = listOf(
      "anchor-radar-under-roads",
      "anchor-radar",
      "road-primary",
      "road-label",
      "anchor-bottom",
    )

    for (candidate in candidates) {
      if (style.styleLayerExists(candidate)) {
        return candidate
      }
    }

    return null
  }

  /**
   * Depth-first search that returns the first MapView found. RNMBXMapView is checked first so its
   * inner MapView is used.
   */
  private fun resolveMapViewFromResolvedView(view: View?): MapView? {
    if (view == null) return null

    if (view is RNMBXMapView) return view.mapView
    if (view is MapView) return view

    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        val child = view.getChildAt(i)
        val mapView = resolveMapViewFromResolvedView(child)
        if (mapView != null) return mapView
      }
    }

    return null
  }

  /**
   * Runs block on the UI thread through a UI-manager block, once the view for mapTag can be
   * resolved. Every failure path rejects the promise.
   */
  private fun withMapView(mapTag: Int, promise: Promise, block: (MapView) -> Unit) {
    val uiManager = reactApplicationContext.getNativeModule(UIManagerModule::class.java)
    if (uiManager == null) {
      promise.reject("MRMS_UI_ERROR", "UIManagerModule not available")
      return
    }

    uiManager.addUIBlock { nativeViewHierarchyManager ->
      try {
        val resolvedView = nativeViewHierarchyManager.resolveView(mapTag)
        val mapView = resolveMapViewFromResolvedView(resolvedView)

        if (mapView == null) {
          val typeName = resolvedView?.javaClass?.name ?: "null"
          promise.reject("MRMS_VIEW_ERROR", "View $mapTag ($typeName) does not contain MapView")
          return@addUIBlock
        }

        block(mapView)
      } catch (error: Exception) {
        Log.e("MRMSRadarModule", "Unable to resolve map view", error)
        promise.reject("MRMS_VIEW_ERROR", error.message, error)
      }
    }
  }

  /**
   * All six keys must be present in the map.
   */
  private fun fallbackFromMap(fallback: ReadableMap): FallbackFrameMeta {
    return FallbackFrameMeta(
      ni = fallback.getInt("ni"),
      nj = fallback.getInt("nj"),
      lat0 = fallback.getDouble("lat0"),
      lon0 = fallback.getDouble("lon0"),
      dLat = fallback.getDouble("dLat"),
      dLon = fallback.getDouble("dLon"),
    )
  }

  /**
   * The map is access-ordered, so even a lookup reorders entries; reads therefore hold the lock
   * too.
   */
  private fun getCompressedFrame(filePath: String): CachedCompressedFrame? {
    synchronized(compressedFrameCache) {
      return compressedFrameCache[filePath]
    }
  }

  /**
   * A put beyond 30 entries evicts the least recently used frame.
   */
  private fun putCompressedFrame(filePath: String, frame: CachedCompressedFrame) {
    synchronized(compressedFrameCache) {
      compressedFrameCache[filePath] = frame
    }
  }

  /**
   * The check and the read are not atomic. Two threads missing the same path can both read the
   * file, and the later put replaces the earlier one.
   */
  private fun readAndCacheCompressedFrame(filePath: String, fallback: FallbackFrameMeta): CachedCompressedFrame {
    getCompressedFrame(filePath)?.let { return it }

    val localPath = filePath.removePrefix("file://")
    val fileData = File(localPath).readBytes()
    val frame = CachedCompressedFrame(fileData = fileData, fallback = fallback)
    putCompressedFrame(filePath, frame)
    return frame
  }

  /**
   * Iteration starts at the least recently accessed entry, so trimming from 30 entries to 8
   * removes the 22 least recently accessed.
   */
  private fun trimCompressedCache(targetSize: Int) {
    synchronized(compressedFrameCache) {
      while (compressedFrameCache.size > targetSize) {
        val iterator = compressedFrameCache.entries.iterator()
        if (!iterator.hasNext()) break
        val eldest = iterator.next()
        compressedFrameCache.remove(eldest.key)
      }
    }
  }

  /**
   * Zero-alloc gzip/brotli → inflateDirectBuffer decode.
   *
   * - DEFLATE state: reusableInflater reset between calls (no Inflater allocation).
   * - Output: inflateDirectBuffer grown on demand, reused every call with buffer.clear().
   * - Scratch read chunk: readChunkBuffer allocated once.
   *
   * The caller receives a DecodedFrameInfo with valueOffset/valueSize pointing to the
   * value bytes in inflateDirectBuffer.  The buffer is NOT cleared after return.
   */
  private fun decodeFrameZeroAlloc(data: ByteArray, fallback: FallbackFrameMeta, filePath: String? = null): DecodedFrameInfo {
    // Only decompression holds the lock. A path ending in .bin.br, in any letter case, is read as
    // Brotli; every other path takes the gzip route, which also passes uncompressed data through.
    val decompressedBytes = synchronized(inflateBufferLock) {
      when {
      filePath?.lowercase()?.endsWith(".bin.br") == true -> inflateBrotliIntoDirect(data)
      else -> inflateGzipIntoDirect(data)
      }
    }

    // Resets the view to cover only the bytes written by this decode. The reads below use absolute
    // offsets.
    val buf = requireInflateBuffer().apply {
      position(0)
      limit(decompressedBytes)
    }
    // Anything shorter than the 32-byte base header is rejected.
    if (decompressedBytes < 32) throw IllegalArgumentException("MRMS frame is too small")

    // The first int, read little-endian, selects the header layout when it matches the magic
    // value. Any other data is treated as a raw byte grid described by fallback.
    if ((buf.getInt(0) and 0xFFFFFFFF.toInt()) == 0x4D524D53) {
      // MRMS header
      val version = buf.getShort(4).toInt()
      // Header layout: header size at 6, ni at 12, nj at 16, lat0 and lon0 as ints at 20 and 24,
      // and dLat and dLon as shorts at 28 and 30. All angles are in millionths of a degree, so
      // lat0 = 20000000 means 20.0. Short steps reach at most 0.032767 degrees.
      val headerSize = buf.getShort(6).toInt()
      val ni = buf.getInt(12)
      val nj = buf.getInt(16)
      val lat0 = buf.getInt(20) / 1_000_000.0
      val lon0 = buf.getInt(24) / 1_000_000.0
      val dLat = buf.getShort(28) / 1_000_000.0
      val dLon = buf.getShort(30) / 1_000_000.0

      // v2 header fields (present when version >= 2 and headerSize >= 40)
      val productType: Int
      val scaleMax: Float
      // Version 2 headers of at least 40 bytes add a product type byte at offset 32 and a float
      // scale at 36. Older headers act as product 0 with no scale.
      if (version >= 2 && headerSize >= 40) {
        productType = buf.get(32).toInt() and 0xFF
        scaleMax    = buf.getFloat(36)
      } else {
        productType = 0
        scaleMax    = 0f
      }

      // Float products take 4 bytes per cell and all others take 1.
      val bytesPerVal = if (productType == 3) 4 else 1
      val valueSize = ni * nj * bytesPerVal
      // The declared grid must fit in the decompressed bytes that follow the header.
      if (headerSize + valueSize > decompressedBytes) throw IllegalArgumentException("MRMS payload length mismatch")
      // For nj 4096, lat0 is the south edge; otherwise it is the north edge. Example: lat0 20,
      // dLat 0.01 and nj 4096 give north 60.95 and south 20.
      val north = if (nj == 4096) lat0 + dLat * (nj - 1) else lat0
      val south = if (nj == 4096) lat0 else lat0 + dLat * (nj - 1)
      val east = lon0 + dLon * (ni - 1)

      return DecodedFrameInfo(
        meta = RendererMeta(ni, nj, north, lon0, south, east),
        productType = productType,
        scaleMax = scaleMax,
        valueOffset = headerSize,
        valueSize = valueSize,
      )
    } else {
      // Raw payload path
      val ni = fallback.ni
      // Raw payloads are one byte per cell starting at offset 0, with product type and scale left
      // at the defaults of DecodedFrameInfo.
      val nj = fallback.nj
      val rawSize = ni * nj
      // Extra trailing bytes are allowed; only a shorter payload is rejected.
      if (decompressedBytes < rawSize) throw IllegalArgumentException("Raw MRMS payload length mismatch")

      val north = fallback.lat0 + fallback.dLat * (nj - 1)
      val east = fallback.lon0 + fallback.dLon * (ni - 1)

      return DecodedFrameInfo(
        meta = RendererMeta(ni, nj, fallback.lat0, fallback.lon0, north, east),
        valueOffset = 0,
        valueSize = rawSize,
      )
    }
  }

  /**
   * Allocating twin of decodeFrameZeroAlloc that copies the values into a new array. It therefore
   * does not touch the shared inflate buffer and can run on the JavaScript thread during a decode.
   */
  private fun parseFrameAllocating(data: ByteArray, fallback: FallbackFrameMeta, filePath: String? = null): ParsedFrame {
    val decompressed = when {
      filePath?.lowercase()?.endsWith(".bin.br") == true ->
        BrotliInputStream(ByteArrayInputStream(data)).use { brotli ->
          val out = ByteArrayOutputStream(EXPECTED_DECOMPRESSED_SIZE)
          val chunk = ByteArray(128 * 1024)
          while (true) {
            val read = brotli.read(chunk)
            if (read <= 0) break
            out.write(chunk, 0, read)
          }
          out.toByteArray()
        }
      // The bytes 31 and 139 are the gzip ID. Data without them is used as is.
      data.size >= 2 && data[0] == 31.toByte() && data[1] == 139.toByte() ->
        GZIPInputStream(ByteArrayInputStream(data), 128 * 1024).use { gz ->
          val out = ByteArrayOutputStream(EXPECTED_DECOMPRESSED_SIZE)
          val chunk = ByteArray(128 * 1024)
          while (true) {
            val read = gz.read(chunk)
            if (read <= 0) break
            out.write(chunk, 0, read)
          }
          out.toByteArray()
        }
      else -> data
    }

    // Same minimum length, header layout and checks as decodeFrameZeroAlloc.
    if (decompressed.size < 32) throw IllegalArgumentException("MRMS frame is too small")

    val buffer = ByteBuffer.wrap(decompressed).order(ByteOrder.LITTLE_ENDIAN)
    if ((buffer.getInt(0) and 0xFFFFFFFF.toInt()) == 0x4D524D53) {
      val version = buffer.getShort(4).toInt()
      val headerSize = buffer.getShort(6).toInt()
      val ni = buffer.getInt(12)
      val nj = buffer.getInt(16)
      val lat0 = buffer.getInt(20) / 1_000_000.0
      val lon0 = buffer.getInt(24) / 1_000_000.0
      val dLat = buffer.getShort(28) / 1_000_000.0
      val dLon = buffer.getShort(30) / 1_000_000.0

      val productType: Int
      val scaleMax: Float
      if (version >= 2 && headerSize >= 40) {
        // This reads the byte directly from the array, the same offset the header path reads from
        // the buffer.
        productType = decompressed[32].toInt() and 0xFF
        scaleMax    = buffer.getFloat(36)
      } else {
        productType = 0
        scaleMax    = 0f
      }

      val bytesPerVal = if (productType == 3) 4 else 1
      val end = headerSize + ni * nj * bytesPerVal
      if (end > decompressed.size) throw IllegalArgumentException("MRMS payload length mismatch")
      // Only the value bytes are copied, without the header.
      val values = decompressed.copyOfRange(headerSize, end)

      val north = if (nj == 4096) lat0 + dLat * (nj - 1) else lat0
      val south = if (nj == 4096) lat0 else lat0 + dLat * (nj - 1)
      val east = lon0 + dLon * (ni - 1)

      return ParsedFrame(
        values = values,
        meta = RendererMeta(ni, nj, north, lon0, south, east),
        productType = productType,
        scaleMax = scaleMax,
      )
    }

    val ni = fallback.ni
    val nj = fallback.nj
    val rawSize = ni * nj
    // Raw payloads need at least ni × nj bytes. Any surplus is dropped by the copy.
    if (decompressed.size < rawSize) throw IllegalArgumentException("Raw MRMS payload length mismatch")
    val values = decompressed.copyOfRange(0, rawSize)

    val north = fallback.lat0 + fallback.dLat * (nj - 1)
    val east = fallback.lon0 + fallback.dLon * (ni - 1)

    return ParsedFrame(
      values = values,
      meta = RendererMeta(ni, nj, fallback.lat0, fallback.lon0, north, east),
    )
  }

  private fun inflateGzipIntoDirect(data: ByteArray): Int {
    // Non-gzip data is copied unchanged into the direct buffer, and its full length counts as
    // decompressed.
    val isGzip = data.size >= 2 && data[0] == 31.toByte() && data[1] == 139.toByte()
    if (!isGzip) {
      // Treat uncompressed payload as already decoded bytes.
      ensureInflateCapacity(data.size)
      val buf = requireInflateBuffer()
      buf.clear()
      buf.put(data)
      return data.size
    }

    // The flag byte at offset 3 decides which optional fields follow the fixed 10-byte header. An
    // extra field has a 2-byte little-endian length; a name or comment ends at a zero byte; a
    // header CRC takes 2 bytes. The inflater runs in nowrap mode, so it must start exactly after
    // these fields.
    val flg = data[3].toInt()
    var offset = 10
    if ((flg and 0x04) != 0) {
      if (offset + 2 > data.size) throw IllegalArgumentException("Truncated gzip FEXTRA")
      val xlen = (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)
      offset += 2 + xlen
    }
    if ((flg and 0x08) != 0) { while (offset < data.size && data[offset] != 0.toByte()) offset++; offset++ }
    if ((flg and 0x10) != 0) { while (offset < data.size && data[offset] != 0.toByte()) offset++; offset++ }
    if ((flg and 0x02) != 0) offset += 2

    // The buffer is sized up front from the trailer length when possible, so a typical frame needs
    // no growth during inflation.
    val uncompressedSize = readGzipUncompressedSize(data) ?: INITIAL_DECOMPRESSED_BUFFER_SIZE
    ensureInflateCapacity(uncompressedSize)
    var buf = requireInflateBuffer()
    buf.clear()

    // Reset clears the state left by the previous stream before new input is set.
    reusableInflater.reset()
    // The 8-byte trailer (CRC and length) is left out of the input; the CRC is not checked.
    val compressedLen = data.size - offset - 8  // strip 8-byte gzip trailer
    if (compressedLen <= 0) throw IllegalArgumentException("Empty gzip DEFLATE stream")

    reusableInflater.setInput(data, offset, compressedLen)
    var total = 0
    while (!reusableInflater.finished()) {
      val n = reusableInflater.inflate(readChunkBuffer)
      // Stops when the inflater makes no progress and needs input, which happens with a truncated
      // stream. The bytes inflated so far are returned.
      if (n == 0 && reusableInflater.needsInput()) break
      total += n
      // total already includes the new chunk. On overflow the buffer grows to at least total, the
      // bytes written so far are copied, and then the chunk is added. Example: a 2 MB buffer with
      // 1.95 MB written and a 128 KB chunk grows to 4 MB.
      if (total > buf.capacity()) {
        ensureInflateCapacity(total)
        val grownBuffer = requireInflateBuffer()
        buf.flip()
        grownBuffer.clear()
        grownBuffer.put(buf)
        buf = grownBuffer
      }
      buf.put(readChunkBuffer, 0, n)
    }
    return total
  }

  private fun inflateBrotliIntoDirect(data: ByteArray): Int {
    // Starts with at least 2 MB, or the compressed size if larger, and grows the same way as the
    // gzip path.
    ensureInflateCapacity(INITIAL_DECOMPRESSED_BUFFER_SIZE.coerceAtLeast(data.size))
    var buf = requireInflateBuffer()
    buf.clear()

    var total = 0
    BrotliInputStream(ByteArrayInputStream(data)).use { brotli ->
      while (true) {
        val read = brotli.read(readChunkBuffer)
        if (read <= 0) break
        total += read
        if (total > buf.capacity()) {
          ensureInflateCapacity(total)
          val grownBuffer = requireInflateBuffer()
          buf.flip()
          grownBuffer.clear()
          grownBuffer.put(buf)
          buf = grownBuffer
        }
        buf.put(readChunkBuffer, 0, read)
      }
    }
    return total
  }

    /**
     * No-op stubs that a JavaScript NativeEventEmitter built on this module can call. This module
     * sends no events.
     */
    @Suppress("ktlint:standard:function-signature")
    @ReactMethod
    fun addListener(eventName: String) {}

    @Suppress("ktlint:standard:function-signature")
    @ReactMethod
    fun removeListeners(count: Int) {}
}
