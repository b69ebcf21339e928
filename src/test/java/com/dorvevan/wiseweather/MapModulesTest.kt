package com.dorvevan.wiseweather

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CustomLayerHost
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.layers.CustomLayer
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.gestures.gestures
import com.rnmapbox.rnmbx.components.mapview.RNMBXMapView
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPOutputStream
import kotlin.math.cos
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import webservices.LocalWebServices

/**
 * The map modules as React Native calls them: each module comes from MainApplication's package
 * list, a @ReactMethod is called with a Promise, and the map views are registered under React tags.
 */
@RunWith(RobolectricTestRunner::class)
class MapModulesTest {
    /**
     * A fresh folder for every test, removed afterwards, so cached frames and downloads never leak
     * between tests.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * JUnit makes a new instance per test, so each test gets its own bridge, view registry and
     * recorded events.
     */
    private val bridge = AndroidHost.reactBridge()

    /** Calls a @ReactMethod with a fresh promise and lets the bridge run until it settles. */
    private fun call(method: (Promise) -> Unit): Any? {
        // `settled` is tracked separately because a promise may resolve with null, so a null
        // `value` cannot mean "not settled yet".
        var settled = false
        var value: Any? = null
        method(AndroidHost.promise { value = it; settled = true })
        // Up to 250 rounds of 20 ms, about five seconds, with each round flushing queued bridge
        // work so module code posted to the UI thread gets to run.
        repeat(250) {
            bridge.endBatch()
            if (settled) return value
            Thread.sleep(20)
        }
        // `fail` throws, but JUnit declares it void, so Kotlin still needs the return below.
        fail("promise never settled")
        return null
    }

    /** An rnmapbox map view, laid out at 400 x 400 px and registered under [tag]. */
    private fun mapHost(tag: Int): RNMBXMapView = RNMBXMapView(AndroidHost.application()).also {
        // Measuring and laying out at exact sizes gives the map a real 400 x 400 viewport, which
        // the touch tests' pixel coordinates and the distance maths rely on.
        it.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 400, 400)
        bridge.registerView(tag, it)
    }

    /**
     * Returns null once the custom layer is gone from the style, which is how the clear tests
     * confirm removal.
     */
    private fun MapView.layerHost(layerId: String): CustomLayerHost? =
        mapboxMap.style!!.styleLayers.filterIsInstance<CustomLayer>().firstOrNull { it.layerId == layerId }?.host

    /**
     * Reads a private field by reflection. It only finds fields declared on the object's own
     * class, not inherited ones.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are the same instant with no meta state, so each event is a
        // self-contained single-pointer touch.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /**
     * `use` closes the gzip stream before `toByteArray` runs, so the gzip trailer is in the
     * returned bytes.
     */
    private fun gzip(data: ByteArray) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write(data) } }.toByteArray()

    /** A Brotli stream holding [data] as one uncompressed meta-block, then an empty last one (RFC 7932). */
    private fun brotli(data: ByteArray): ByteArray {
        // Bit 0 clear selects WBITS 16, bit 1 clear marks not-last, bits 2–3 clear select four
        // nibbles, bits 4–19 hold MLEN−1 and bit 20 flags uncompressed. For 20 bytes: (19 shl 4)
        // or 0x100000 = 0x100130, written as bytes 0x30, 0x01, 0x10. `data` must hold 1 to 65 536
        // bytes to fit the 16 bits.
        val header = ((data.size - 1) shl 4) or (1 shl 20) // WBITS 16, not last, 4 nibbles of MLEN-1, uncompressed
        // The three header bytes pad the 21 header bits to a byte boundary, as uncompressed data
        // requires. The trailing 3 sets ISLAST and ISLASTEMPTY, ending the stream.
        return byteArrayOf(header.toByte(), (header shr 8).toByte(), (header shr 16).toByte()) + data + 3.toByte()
    }

    /**
     * The buffer is exactly `size` bytes, so a `fill` that writes more throws
     * BufferOverflowException.
     */
    private fun le(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    /** An MRMS frame as the decoders read it: header v1 (32 bytes) or v2 (40, with product type and scaleMax). */
    private fun mrmsFrame(ni: Int, nj: Int, values: ByteArray, productType: Int? = null, scaleMax: Float = 0f): ByteArray {
        // The two header sizes correspond to version 1 and version 2, and that choice follows only
        // from whether `productType` is given.
        val header = if (productType == null) 32 else 40
        return le(header + values.size) {
            // The first int is the magic value the decoder checks. The header-size short lets
            // readers find where the values begin.
            putInt(0x4D524D53); putShort(if (productType == null) 1 else 2); putShort(header.toShort()); putInt(0)
            // Origin coordinates are scaled by 1e6 and the steps are signed, as the test's
            // RendererMeta shows. Four rows of 0.01 southward from 35.0 end at 34.97, and five
            // columns eastward from −97.0 end at −96.96.
            putInt(ni); putInt(nj); putInt(35_000_000); putInt(-97_000_000); putShort(-10_000); putShort(10_000)
            // Version 2 adds 8 bytes, which is why its header is 40 rather than 32.
            if (productType != null) { putInt(productType); putFloat(scaleMax) }
            put(values)
        }
    }

    /** One cell per value, value = index + 32, so a dBZ sample reads back its cell index. */
    private val grid5x4 = ByteArray(20) { (it + 32).toByte() }
    /** The grid JS gives with each frame, used only when a frame has no MRMS header. */
    private val fallback = JavaOnlyMap.of("ni", 8, "nj", 4, "lat0", 34.97, "lon0", -97.0, "dLat", 0.01, "dLon", 0.01)

    /** A Level 2 sweep at 35N 97W: radials at 0/90/180/270 degrees, 10 gates from 1 km every 1 km. */
    private fun l2Frame(productType: Int, code: (radial: Int, gate: Int) -> Int, length: Int = 88): ByteArray = le(length) {
        // The fixed header before the azimuths is 40 bytes. With 8 bytes of azimuths and 40 gate
        // codes, a full frame is 88 bytes, the default `length`.
        putInt(0x3150324C); putLong(0); putInt(35_000_000); putInt(-97_000_000); put(productType.toByte()); put(0)
        // 4 radials of 10 gates, with the first gate and the gate spacing both 1000 m. The tests
        // expect a code to read back as (code − 66) / 2, matching the 2 and 66 written here.
        putShort(4); putShort(10); putShort(1000); putShort(1000); putFloat(2f); putFloat(66f); putShort(5)
        // Azimuths are in hundredths of a degree; the decoder reads them as 0, 90, 180 and 270.
        for (az in listOf(0, 9000, 18000, 27000)) putShort(az.toShort())
        // The position check stops at `length`, so a shorter frame simply loses its last gate
        // codes; the truncated case relies on this.
        for (r in 0 until 4) for (g in 0 until 10) if (position() < length) put(code(r, g).toByte())
    }

    private fun l2Container(vararg products: Pair<Int, ByteArray>): ByteArray {
        // An 8-byte header plus 10 bytes per directory entry. Two 88-byte slices start at 28 and
        // 116, giving a 204-byte container.
        var start = 8 + 10 * products.size
        return le(start + products.sumOf { it.second.size }) {
            putInt(0x3143324C); putShort(0); putShort(products.size.toShort())
            // Each entry holds product type, a pad byte, the absolute offset and the length. The
            // offset advances by each frame's size so the slices sit back to back.
            for ((type, frame) in products) { put(type.toByte()); put(0); putInt(start); putInt(frame.size); start += frame.size }
            for ((_, frame) in products) put(frame)
        }
    }

    private fun write(name: String, bytes: ByteArray) = "file://" + File(tmp.root, name).apply { writeBytes(bytes) }.path

    /** Latitude and longitude [meters] from the Level 2 site, north (0) or east (90). */
    private fun fromSite(meters: Double, east: Boolean = false) =
        if (east) 35.0 to -97.0 + Math.toDegrees(meters / (6_371_000.0 * cos(Math.toRadians(35.0))))
        else 35.0 + Math.toDegrees(meters / 6_371_000.0) to -97.0

    // ── Jobs ────────────────────────────────────────────────────────────────

    @Test
    fun mrmsFrameDownloadsThenDrawsAndSamples() {
        val frame = gzip(mrmsFrame(5, 4, grid5x4))
        val web = tmp.newFolder("web")
        // The local server maps a request for host/path to this folder's file at that path.
        File(web, "mrms.test/frames/0001.bin.gz").apply { parentFile!!.mkdirs() }.writeBytes(frame)
        LocalWebServices.serve(web)
        val file = File(tmp.root, "radar/0001.bin.gz")
        val path = "file://${file.path}"
        val mrms = bridge.module<MRMSRadarModule>()

        // A fresh frame, one already on disk and one the server doesn't have, summed up for JS.
        val cached = "file://" + File(tmp.root, "radar/0000.bin.gz").apply { parentFile!!.mkdirs(); writeBytes(frame) }.path
        // Nothing is served at this path, so the download gets a 404.
        val gone = "file://${tmp.root}/radar/0002.bin.gz"
        val summary = call {
            mrms.downloadFramesToDisk(JavaOnlyArray.of(
                JavaOnlyMap.of("url", "https://mrms.test/frames/0001.bin.gz", "filePath", path),
                JavaOnlyMap.of("url", "https://mrms.test/frames/0000.bin.gz", "filePath", cached),
                JavaOnlyMap.of("url", "https://mrms.test/frames/0002.bin.gz", "filePath", gone),
            ), it)
        } as ReadableMap
        assertArrayEquals(frame, file.readBytes())
        // One fresh download, one cache hit and one failure, counted separately.
        assertEquals(listOf(1, 1, 1), listOf("downloaded", "cached", "failed").map { summary.getInt(it) })
        val rows = summary.getArray("results")!!
        assertEquals(
            listOf(
                mapOf("ok" to true, "cached" to false, "filePath" to path, "byteLength" to frame.size.toDouble()),
                mapOf("ok" to true, "cached" to true, "filePath" to cached),
                mapOf("ok" to false, "cached" to false, "filePath" to gone, "status" to 404.0),
            ),
            (0 until rows.size()).map { rows.getMap(it)!!.toHashMap() }
        )
        // The cached frame was never requested, so the file already on disk stopped the fetch.
        assertEquals(listOf("mrms.test/frames/0001.bin.gz", "mrms.test/frames/0002.bin.gz"), LocalWebServices.requests.sorted())

        val map = mapHost(7).mapView
        assertEquals(true, call { mrms.setOpacity(7, 0.5, it) })
        // The fallback meta is ignored here because the frame carries its own MRMS header, as the
        // asserted RendererMeta shows.
        assertEquals(true, call { mrms.setTimeline(7, JavaOnlyArray.of(JavaOnlyMap.of("filePath", path, "meta", fallback)), it) })
        assertEquals(true, call { mrms.setFrameIndex(7, 0, it) })
        val host = map.layerHost("mrms-native-layer-7")!!
        assertEquals(RendererMeta(5, 4, 35.0, -97.0, 34.97, -96.96), host.field<RendererMeta>("pendingMeta"))
        assertEquals(0.5f, host.field<Float>("opacity"))

        // 34.99N 96.98W is row 1 from the top (row 2 from the bottom, where the values start), column 2.
        assertEquals(12.0, mrms.sampleAtLocationSync(path, 34.99, -96.98)!!, 1e-9)
        // The timeline holds one frame, so index 1 is refused with false.
        assertEquals(false, call { mrms.setFrameIndex(7, 1, it) })

        assertEquals(true, call { mrms.clear(7, it) })
        assertNull(map.layerHost("mrms-native-layer-7"))
    }

    @Test
    fun level2TimelineDecodesContainerThenDrawsAndSamples() {
        // One reflectivity slice whose gate codes encode position: 100 + radial × 10 + gate.
        val path = write("KTLX.l2.gz", gzip(l2Container(0 to l2Frame(0, { r, g -> 100 + r * 10 + g }))))
        val level2 = bridge.module<Level2RadarModule>()
        val map = mapHost(8).mapView
        val frames = JavaOnlyArray.of(JavaOnlyMap.of("filePath", path, "meta", JavaOnlyMap.of("productType", 0.0)))

        assertEquals(true, (call { level2.preloadFrames(frames, it) } as ReadableMap).getBoolean("ok"))
        assertEquals(true, call { level2.setTimeline(8, "", frames, it) })
        assertEquals(true, call { level2.setFrameIndex(8, "", 0, it) })
        val meta = map.layerHost("level2-native-layer-8")!!.field<Level2RendererMeta>("pendingMeta")
        // The decoded sweep header keeps the site, radial and gate counts and the first-gate range
        // from l2Frame.
        assertEquals(listOf(35.0, -97.0, 4.0, 10.0, 1000.0), listOf(meta.siteLat, meta.siteLon, meta.numRadials.toDouble(), meta.numGates.toDouble(), meta.firstGateMeters.toDouble()))
        assertArrayEquals(doubleArrayOf(0.0, 90.0, 180.0, 270.0), meta.azimuthDegrees, 0.0)
        // The sweep's box reaches the last gate's range (11 km) each way.
        assertEquals(35.0 + 11_000 / 111_000.0, meta.northLat, 1e-9)

        // 5 km north is gate 4 of radial 0 (code 104); 5 km east is gate 4 of radial 1 (code 114).
        val (northLat, northLon) = fromSite(5000.0)
        // (5000 − 1000) / 1000 gives gate 4, so code 104 reads as (104 − 66) / 2 = 19 dBZ.
        assertEquals((104 - 66) / 2.0, level2.sampleAtLocationSync(path, northLat, northLon, 0.0)!!, 1e-9)
        val (eastLat, eastLon) = fromSite(5000.0, east = true)
        assertEquals((114 - 66) / 2.0, level2.sampleAtLocationSync(path, eastLat, eastLon, 0.0)!!, 1e-9)

        // Only one frame is on the timeline, so index 1 is rejected.
        assertEquals(false, call { level2.setFrameIndex(8, "", 1, it) })
        assertEquals(true, call { level2.clear(8, "", it) })
        assertNull(map.layerHost("level2-native-layer-8"))
        // After clear, the timeline is gone and even index 0 is refused.
        assertEquals(false, call { level2.setFrameIndex(8, "", 0, it) })
    }

    @Test
    fun lightningKeepsStrikesWithinTheClockWindow() {
        val lightning = bridge.module<LightningModule>()
        val map = mapHost(9).mapView
        // The last entry has a non-numeric latitude and does not appear among the kept strikes.
        val points = """[{"latitude":35,"longitude":-97,"timestampSec":200},{"latitude":36,"longitude":-98,"timestampSec":100},
            {"latitude":34,"longitude":-96,"timestampSec":190},{"latitude":34,"longitude":-96,"timestampSec":190},
            {"latitude":33,"longitude":-95,"timestampSec":250},{"latitude":"x","longitude":-95,"timestampSec":195}]"""

        assertEquals(true, call { lightning.setPoints(9, points, it) })
        // The window is 60 s ending at 200, so it keeps timestamps from 140 to 200. Each kept
        // strike is paired with its age as a fraction of the window: (200 − 190) / 60.
        assertEquals(true, call { lightning.setClock(9, 200.0, 60.0, it) })
        val host = map.layerHost("lightning-native-layer-9") as LightningCustomLayerHost
        // Duplicates are kept once, oldest first; 100 is older than the window, 250 is after the clock.
        assertEquals(
            listOf(KeptLightningStrike(34.0, -96.0, 190f) to 10f / 60f, KeptLightningStrike(35.0, -97.0, 200f) to 0f),
            host.strikesInWindow()
        )

        // The test's promise reports a rejection as "rejected" plus the error code, as this assert
        // expects.
        assertEquals("rejected LIGHTNING_POINTS_JSON_ERROR", call { lightning.setPoints(9, "{", it) })
        assertEquals(true, call { lightning.clear(9, it) })
        assertNull(map.layerHost("lightning-native-layer-9"))
    }

    @Test
    fun distanceBetweenTwoMapPoints() {
        val mapHost = mapHost(21)
        val map = mapHost.mapView
        // At the equator with no bearing, a horizontal pixel offset maps to longitude alone, which
        // keeps the expected distance simple.
        map.mapboxMap.setCamera(CameraOptions.Builder().center(Point.fromLngLat(0.0, 0.0)).zoom(10.0).build())
        val distance = bridge.module<DistanceMeasureModule>()
        distance.enable(21)
        bridge.endBatch()
        assertTrue(map.mapboxMap.style!!.styleLayerExists("native-distance-measure-label-layer"))
        // Panning is switched off while measuring, so the drag below extends the line instead of
        // moving the camera.
        assertFalse(map.gestures.scrollEnabled)

        // Every touch sends onDistanceChange {meters} to JS: 0 at the first point, then 100 px east
        // on the equator at zoom 10 (512 * 2^10 px around the world).
        touch(map, MotionEvent.ACTION_DOWN, 200f, 200f)
        touch(map, MotionEvent.ACTION_MOVE, 300f, 200f)
        val sent = bridge.events.map { (name, payload) -> name to (payload as ReadableMap).getDouble("meters") }
        assertEquals(listOf("onDistanceChange", "onDistanceChange"), sent.map { it.first })
        assertEquals(0.0, sent[0].second, 0.0)
        // 100 px out of 524 288 is about 0.0687°, roughly 7.6 km on a 6 371 km sphere.
        assertEquals(6_371_000.0 * Math.toRadians(100.0 / (512 * 1024) * 360), sent[1].second, 1e-6)

        distance.disable()
        bridge.endBatch()
        // Disabling resets the running distance and empties the line source, as the next assert
        // checks.
        assertEquals(0.0, distance.field<Double>("distanceMeters"), 0.0)
        assertEquals(0, map.mapboxMap.style!!.getSourceAs<GeoJsonSource>("native-distance-measure-line-source")!!.data!!.features()!!.size)

        // Enabled again on a recreated map view, the layers go on its new style.
        val recreated = mapHost(22).mapView
        // Enabling again under a different tag must attach to that view's style, not the one from
        // tag 21.
        distance.enable(22)
        bridge.endBatch()
        assertTrue(recreated.mapboxMap.style!!.styleLayerExists("native-distance-measure-label-layer"))
    }

    @Test
    fun strokeAddedThenUndone() {
        val map = mapHost(31).mapView
        val draw = bridge.module<MapDrawModule>()
        draw.enable(31)
        bridge.endBatch()
        fun stroke(vararg points: Pair<Float, Float>) {
            touch(map, MotionEvent.ACTION_DOWN, points[0].first, points[0].second)
            for ((x, y) in points.drop(1)) touch(map, MotionEvent.ACTION_MOVE, x, y)
            touch(map, MotionEvent.ACTION_UP, points.last().first, points.last().second)
        }
        // A three-point stroke, then a two-point one, each ending with ACTION_UP.
        stroke(100f to 100f, 150f to 100f, 200f to 120f)
        stroke(100f to 300f, 300f to 300f)
        val source = map.mapboxMap.style!!.getSourceAs<GeoJsonSource>("native-map-draw-source")!!
        assertEquals(2, source.data!!.features()!!.size)

        // Undo removes the latest stroke, leaving only the three-coordinate one.
        draw.undoLastStroke()
        bridge.endBatch()
        assertEquals(3, (source.data!!.features()!!.single().geometry() as LineString).coordinates().size)

        draw.disable()
        bridge.endBatch()
        assertEquals(0, source.data!!.features()!!.size)

        // Enabled again on a recreated map view, the layers go on its new style.
        val recreated = mapHost(32).mapView
        draw.enable(32)
        bridge.endBatch()
        assertTrue(recreated.mapboxMap.style!!.styleLayerExists("native-map-draw-layer"))
    }

    @Test
    fun cameraFollowerMovesWithPrimaryUntilUnlocked() {
        val primary = mapHost(11).mapView.mapboxMap
        val follower = mapHost(12).mapView.mapboxMap
        val sync = bridge.module<MapCameraSyncModule>()
        primary.setCamera(CameraOptions.Builder().center(Point.fromLngLat(-97.0, 35.0)).zoom(5.0).build())

        // The third argument is a lock id. It syncs the follower to the primary straight away and
        // keeps it in step afterwards.
        assertEquals(true, call { sync.lock(11, 12, 1, it) })
        assertEquals(primary.cameraState, follower.cameraState)
        primary.setCamera(CameraOptions.Builder().zoom(7.0).bearing(30.0).build())
        assertEquals(primary.cameraState, follower.cameraState)

        // An unlock from an older lock leaves the current one running.
        assertEquals(false, call { sync.unlock(12, 0, it) })
        // Only the matching lock id 1 releases the follower, after which it stays at zoom 7.
        assertEquals(true, call { sync.unlock(12, 1, it) })
        primary.setCamera(CameraOptions.Builder().zoom(9.0).build())
        assertEquals(7.0, follower.cameraState.zoom, 0.0)
        bridge.registerView(13, View(AndroidHost.application()))
        // Tag 13 is a plain View, not a map, so locking onto it is rejected with a Mapbox error
        // code.
        assertEquals("rejected MAP_CAMERA_SYNC_FOLLOWER_MAPBOX_ERROR", call { sync.lock(11, 13, 2, it) })
    }

    // ── Rules the jobs rest on ──────────────────────────────────────────────

    @Test
    fun mrmsFrameHeadersDecideGridAndValues() {
        val mrms = bridge.module<MRMSRadarModule>()
        // 20 floats of index / 4, with cell 12 as NaN to test the no-value path.
        val floats = le(80) { repeat(20) { putFloat(if (it == 12) Float.NaN else it / 4f) } }
        val paths = listOf(
            write("v1.bin.gz", gzip(mrmsFrame(5, 4, grid5x4))),
            // Brotli is chosen by the .bin.br suffix; v2 precip: byte / 254 * scaleMax.
            write("precip.bin.br", brotli(mrmsFrame(5, 4, ByteArray(20) { 127 }, productType = 1, scaleMax = 100f))),
            write("float.bin.gz", gzip(mrmsFrame(5, 4, floats, productType = 3))),
            // No MRMS header: raw bytes laid out by the fallback grid (lat0 is the south edge).
            write("raw.bin.gz", gzip(ByteArray(32) { (it + 32).toByte() })),
            write("short.bin.gz", gzip(mrmsFrame(5, 4, ByteArray(19)))),
            write("nodata.bin.gz", gzip(mrmsFrame(5, 4, ByteArray(20) { -1 }))),
        )
        val frames = JavaOnlyArray.from(paths.map { JavaOnlyMap.of("filePath", it, "meta", fallback) })
        assertEquals(true, call { mrms.preloadFrames(frames, it) })
        fun sample(i: Int, lat: Double = 34.99, lon: Double = -96.98) = mrms.sampleAtLocationSync(paths[i], lat, lon)

        // Index 2 × 5 + 2 = 12 gives 12.0. At 34.97N 97.0W the bottom-left cell is index 0; 35.05N
        // lies north of the grid and gives null.
        assertEquals(12.0, sample(0)!!, 1e-9)
        assertEquals(0.0, sample(0, 34.97, -97.0)!!, 1e-9)
        assertNull(sample(0, 35.05, -96.98))
        // 127 / 254 × 100 = 50.
        assertEquals(127 / 254.0 * 100, sample(1)!!, 1e-4)
        // Cell 12 holds NaN and gives null. At 34.98N 96.97W the cell is row 1 from the bottom,
        // column 3: index 8, value 2.0.
        assertNull(sample(2))
        assertEquals(8 / 4.0, sample(2, 34.98, -96.97)!!, 1e-9)
        // Fallback grid 8 wide with lat0 as the south edge: row 2, column 2 gives index 2 × 8 + 2
        // = 18.
        assertEquals(18.0, sample(3)!!, 1e-9)
        // 19 values for a 20-cell grid gives null, and so do all-0xFF bytes.
        assertNull(sample(4))
        assertNull(sample(5))
        // Only frames already read into the cache are sampled.
        assertNull(mrms.sampleAtLocationSync(write("unread.bin.gz", gzip(mrmsFrame(5, 4, grid5x4))), 34.99, -96.98))
    }

    @Test
    fun level2ContainerAndGateRules() {
        val level2 = bridge.module<Level2RadarModule>()
        // Gate 5 of every radial gets code 1, a code that carries no value.
        val reflectivity = l2Frame(0, { r, g -> if (g == 5) 1 else 100 + r * 10 + g })
        // Code 166 reads as (166 − 66) / 2 = 50.
        val velocity = l2Frame(2, { _, _ -> 166 })
        val container = write("multi.l2", l2Container(0 to reflectivity, 2 to velocity))
        fun sample(path: String, meters: Double, product: Int) =
            fromSite(meters).let { (lat, lon) -> level2.sampleAtLocationSync(path, lat, lon, product.toDouble()) }

        assertEquals(50.0, sample(container, 5000.0, 2)!!, 1e-9)
        // A product the container lacks falls back to its first slice.
        assertEquals(19.0, sample(container, 5000.0, 7)!!, 1e-9)
        // Codes 0 and 1 carry no value; ranges past the last gate have none either.
        assertNull(sample(container, 6000.0, 0))
        assertNull(sample(container, 20_000.0, 0))
        assertEquals(19.0, sample(write("bare.l2", reflectivity), 5000.0, 0)!!, 1e-9)
        // Zeroing the first byte breaks the leading magic, and the frame yields no sample.
        assertNull(sample(write("magic.l2", reflectivity.copyOf().also { it[0] = 0 }), 5000.0, 0))
        // At 87 bytes the last gate code is never written, and the decoder refuses the whole
        // sweep.
        assertNull(sample(write("truncated.l2", l2Frame(0, { _, _ -> 100 }, length = 87)), 5000.0, 0))
    }

    @Test
    fun mercatorMaths() {
        // Each module's own Mercator helpers are held to the same numbers.
        for (y in listOf<(Double) -> Double>(::mercatorY, ::l2MercatorY, ::lightningMercatorY)) {
            assertEquals(0.5, y(0.0), 1e-12)
            // ±85.05112878° is the Web Mercator limit, where y reaches 0 at the top and 1 at the
            // bottom.
            assertEquals(0.0, y(85.05112878), 1e-9)
            assertEquals(1.0, y(-85.05112878), 1e-9)
            // Latitudes past the Web Mercator limit are held at it.
            assertEquals(y(85.05112878), y(90.0), 0.0)
            assertEquals(0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(45.0) / 2)) / (2 * Math.PI), y(45.0), 1e-12)
        }
        for (x in listOf<(Double) -> Double>(::mercatorX, ::l2MercatorX, ::lightningMercatorX)) {
            assertEquals(0.0, x(-180.0), 0.0)
            // x is (lon + 180) / 360, so 90 gives 270 / 360 = 0.75.
            assertEquals(0.75, x(90.0), 0.0)
        }
    }

    @Test
    fun paletteAndRangeSetters() {
        val map = mapHost(41).mapView
        val mrms = bridge.module<MRMSRadarModule>()
        assertEquals("nssl", call { mrms.setPalette(41, "nssl", it) })
        // Given as (50, −200), the stored range is min −140 and max 50, so the bounds are put in
        // order and the low one is held at −140.
        call { mrms.setDbzRange(41, 50.0, -200.0, it) }
        call { mrms.setSmoothing(41, 9.0, it) }
        val mrmsHost = map.layerHost("mrms-native-layer-41")!!
        // Smoothing 9 is stored as 7. "nssl" maps to palette index 7.
        assertEquals(listOf(7f, -140f, 50f, 7f), listOf("paletteIndex", "minDbz", "maxDbz", "smoothingStrength").map { mrmsHost.field<Float>(it) })
        call { mrms.setPalette(41, "unknown", it) }
        // An unknown palette name falls back to index 0.
        assertEquals(0f, mrmsHost.field<Float>("paletteIndex"))

        val level2 = bridge.module<Level2RadarModule>()
        call { level2.setPalette(41, "top", "teal", it) }
        call { level2.setVelocityPalette(41, "top", "bv", it) }
        call { level2.setDbzRange(41, "top", 60.0, -10.0, it) }
        // The two clip edges are stored in order: min 0.2, max 0.5.
        call { level2.setClipRect(41, "top", 0.5, 0.2, it) }
        // The "top" argument becomes a suffix in the layer id.
        val l2Host = map.layerHost("level2-native-layer-41-top")!!
        assertEquals(listOf(9f, 3f, -10f, 60f, 0.2f, 0.5f), listOf("paletteIndex", "velocityPaletteIndex", "minDbz", "maxDbz", "clipYMinNorm", "clipYMaxNorm").map { l2Host.field<Float>(it) })
        assertTrue(l2Host.field<Boolean>("clipEnabled"))
        // A band covering the whole viewport turns clipping off.
        call { level2.setClipRect(41, "top", 0.0, 1.0, it) }
        assertFalse(l2Host.field<Boolean>("clipEnabled"))

        val lightning = bridge.module<LightningModule>()
        // "cross" maps to symbol index 2, with the scale stored as given.
        call { lightning.setStyle(41, "cross", 1.5, it) }
        call { lightning.setVisible(41, false, it) }
        val lightningHost = map.layerHost("lightning-native-layer-41")!!
        assertEquals(listOf(2f, 1.5f), listOf("symbolIndex", "symbolScale").map { lightningHost.field<Float>(it) })
        assertFalse(lightningHost.field<Boolean>("visible"))
    }
}
