/*
 * Renders a square-pixel map image for the radar widget by stacking four layers: map tiles without
 * labels, a radar image, a label-only tile layer, and a location pin at the centre. `render`
 * clamps the size and builds the base tiles. It works out the matching Web Mercator box, asks the
 * WMS server for its newest time value and fetches the radar image for that box. It then draws the
 * labels and composites everything. Every network call goes through `fetchBitmap` or `fetchText`
 * and then `openConnection`, and any failure there becomes null rather than an exception. The
 * object keeps no mutable state between calls.
 */
package com.dorvevan.wiseweather.widgets.radar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RadarWidgetRenderer {
    private const val TAG = "RadarWidgetRenderer"
    private const val WMS_BASE_URL = "https://opengeo.ncep.noaa.gov/geoserver/ows"
    private const val WMS_LAYER = "regions_bref_qcd"
    private const val CARTO_TILE_BASE_URL = "https://a.basemaps.cartocdn.com"
    private const val CARTO_TILE_FALLBACK_URL = "https://b.basemaps.cartocdn.com"
    private const val CARTO_BASE_LAYER = "light_nolabels"
    private const val CARTO_LABEL_LAYER = "light_only_labels"
    private const val TILE_SIZE = 512
    private const val EARTH_RADIUS = 6_378_137.0
    /**
     * Equatorial circumference in metres, about 40,075,017; it is used to pick the tile zoom for a
     * given metres-per-pixel.
     */
    private const val EARTH_CIRCUMFERENCE = PI * 2.0 * EARTH_RADIUS
    /**
     * Web Mercator latitude limit; nearer the poles the ln(tan) projection grows without bound.
     */
    private const val MAX_MERCATOR_LATITUDE = 85.05112878
    /**
     * Caps each side, so one ARGB_8888 layer is at most 1024*1024*4 bytes, which is 4 MiB.
     */
    private const val MAX_PIXEL_DIMENSION = 1024
    private const val DEFAULT_USER_AGENT = "EverythingWx Android Radar Widget"
    private val MAP_BACKGROUND_COLOR = Color.rgb(233, 234, 237)

    /**
     * `radarTimeEpochMs` is null when no timestamp was found or when the untimed retry was used.
     * `radarLayerPresent` is false when the map was drawn without radar.
     */
    data class RenderResult(
        val image: Bitmap,
        val radarTimeEpochMs: Long?,
        val radarLayerPresent: Boolean
    )

    /**
     * Runs on the IO dispatcher. `spanMeters` is the projected extent shown across the widget's
     * shorter side. Failed tile or radar fetches still give a result; null comes only from an
     * exception escaping the try block.
     */
    suspend fun render(
        context: Context,
        centerLat: Double,
        centerLon: Double,
        widthPx: Int,
        heightPx: Int,
        spanMeters: Double = 260000.0
    ): RenderResult? = withContext(Dispatchers.IO) {
        // For example, a width of 0 becomes 1 and a width of 2000 becomes 1024.
        val safeWidth = widthPx.coerceIn(1, MAX_PIXEL_DIMENSION)
        val safeHeight = heightPx.coerceIn(1, MAX_PIXEL_DIMENSION)
        try {
            val baseMap = renderTileLayer(
                layer = CARTO_BASE_LAYER,
                centerLatitude = centerLat,
                centerLongitude = centerLon,
                widthPx = safeWidth,
                heightPx = safeHeight,
                spanMeters = spanMeters,
                drawBackground = true
            )
            val visibleBounds = visibleMercatorBounds(
                centerLatitude = centerLat,
                centerLongitude = centerLon,
                widthPx = safeWidth,
                heightPx = safeHeight,
                spanMeters = spanMeters
            )
            // Fetching the capabilities first lets the radar frame be pinned to a known time that
            // can be reported back.
            var radarTime = fetchLatestRadarTime()
            var radarImage = fetchRadarImage(
                bounds = visibleBounds,
                width = safeWidth,
                height = safeHeight,
                radarTimeEpochMs = radarTime
            )
            // If the timed request fails, it retries without `time` so the server picks its
            // default frame. `radarTime` is cleared so the result never reports a time the image
            // was not requested with.
            if (radarImage == null && radarTime != null) {
                Log.d(TAG, "Radar WMS fetch with explicit time failed; retrying latest frame")
                radarTime = null
                radarImage = fetchRadarImage(
                    bounds = visibleBounds,
                    width = safeWidth,
                    height = safeHeight,
                    radarTimeEpochMs = null
                )
            }
            val labels = renderTileLayer(
                layer = CARTO_LABEL_LAYER,
                centerLatitude = centerLat,
                centerLongitude = centerLon,
                widthPx = safeWidth,
                heightPx = safeHeight,
                spanMeters = spanMeters,
                drawBackground = false
            )

            val image = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(image)
            canvas.drawBitmap(baseMap, 0f, 0f, null)
            if (radarImage != null) {
                // Null source and a full-canvas destination stretch the radar to fit; it was
                // requested at this same size, so this is normally 1:1.
                canvas.drawBitmap(radarImage, null, RectF(0f, 0f, safeWidth.toFloat(), safeHeight.toFloat()), null)
            }
            // Labels go above the radar so place names stay readable.
            canvas.drawBitmap(labels, 0f, 0f, null)
            drawLocationPin(canvas, safeWidth / 2f, safeHeight / 2f, context.resources.displayMetrics.density)
            RenderResult(image, radarTime, radarImage != null)
        } catch (error: Exception) {
            Log.w(TAG, "Radar render failed: ${error.message}", error)
            null
        }
    }

    private fun renderTileLayer(
        layer: String,
        centerLatitude: Double,
        centerLongitude: Double,
        widthPx: Int,
        heightPx: Int,
        spanMeters: Double,
        drawBackground: Boolean
    ): Bitmap {
        // Worked example: span 260000 on 400x400 gives 650 m/px. 40075017/(650*512) is about
        // 120.4, so exactZoom is about 6.91. That makes zoom 6, and each tile is drawn at
        // 512*2^0.91, about 963 px, so the scale matches exactly.
        val metersPerPixel = spanMeters / minOf(widthPx, heightPx).coerceAtLeast(1)
        val exactZoom = log2(EARTH_CIRCUMFERENCE / (metersPerPixel * TILE_SIZE))
        // Outside zoom 3 to 11 the stretch factor absorbs the difference; for example, exactZoom 2
        // gives zoom 3 with 256 px tiles.
        val zoom = exactZoom.toInt().coerceIn(3, 11)
        val scaledTileSize = TILE_SIZE * 2.0.pow(exactZoom - zoom)
        val tileCount = 1 shl zoom
        val center = worldPixel(centerLatitude, centerLongitude, zoom)
        // The centre's world pixel is converted to stretched-tile units, then shifted by half the
        // view to get the canvas origin in that space.
        val left = center.x * scaledTileSize / TILE_SIZE - widthPx / 2.0
        val top = center.y * scaledTileSize / TILE_SIZE - heightPx / 2.0
        // These are the inclusive tile index ranges covering the view. They may be negative or
        // reach tileCount, and are handled below.
        val startX = floor(left / scaledTileSize).toInt()
        val endX = floor((left + widthPx) / scaledTileSize).toInt()
        val startY = floor(top / scaledTileSize).toInt()
        val endY = floor((top + heightPx) / scaledTileSize).toInt()

        val image = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        if (drawBackground) {
            canvas.drawColor(MAP_BACKGROUND_COLOR)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        for (tileX in startX..endX) {
            for (tileY in startY..endY) {
                // Rows past the poles do not exist, so those areas keep the background, or stay
                // transparent for labels.
                if (tileY !in 0 until tileCount) continue
                // Tiles wrap horizontally around the antimeridian
                val wrappedX = ((tileX % tileCount) + tileCount) % tileCount
                // The double modulo maps negatives: with tileCount 64, tileX -1 becomes 63. The
                // second host is tried if the first fails; if both fail the tile is skipped.
                val tile = fetchBitmap("$CARTO_TILE_BASE_URL/$layer/$zoom/$wrappedX/$tileY@2x.png")
                    ?: fetchBitmap("$CARTO_TILE_FALLBACK_URL/$layer/$zoom/$wrappedX/$tileY@2x.png")
                    ?: continue
                // Placement uses the unwrapped tileX, so a wrapped tile still lands at its
                // on-screen position.
                val destination = RectF(
                    (tileX * scaledTileSize - left).toFloat(),
                    (tileY * scaledTileSize - top).toFloat(),
                    ((tileX + 1) * scaledTileSize - left).toFloat(),
                    ((tileY + 1) * scaledTileSize - top).toFloat()
                )
                canvas.drawBitmap(tile, null, destination, paint)
            }
        }
        return image
    }

    /**
     * Returns EPSG:3857 metres whose shorter side equals `spanMeters`, matching the tile layer.
     * For example, 400x200 gives aspect 2, so spanY is 130000 and spanX is 260000: a box 520 km by
     * 260 km, which is 1300 m/px on both layers.
     */
    private fun visibleMercatorBounds(
        centerLatitude: Double,
        centerLongitude: Double,
        widthPx: Int,
        heightPx: Int,
        spanMeters: Double
    ): MercatorBounds {
        val center = mercator(centerLatitude, centerLongitude)
        val aspectRatio = widthPx.toDouble() / heightPx.coerceAtLeast(1)
        val spanX: Double
        val spanY: Double
        if (aspectRatio >= 1.0) {
            spanY = spanMeters / 2.0
            spanX = spanY * aspectRatio
        } else {
            spanX = spanMeters / 2.0
            spanY = spanX / aspectRatio
        }
        return MercatorBounds(
            minX = center.first - spanX,
            minY = center.second - spanY,
            maxX = center.first + spanX,
            maxY = center.second + spanY
        )
    }

    private fun fetchRadarImage(
        bounds: MercatorBounds,
        width: Int,
        height: Int,
        radarTimeEpochMs: Long?
    ): Bitmap? {
        // `Instant.toString` gives the ISO-8601 UTC form. With no time, the parameter is left out
        // entirely.
        val timeFilter = radarTimeEpochMs?.let { "&time=${Instant.ofEpochMilli(it)}" }.orEmpty()
        // WMS 1.3.0 with EPSG:3857 takes the box as minX,minY,maxX,maxY in projected metres;
        // `transparent=true` lets the base map show through.
        val url =
            "$WMS_BASE_URL?service=WMS&version=1.3.0&request=GetMap&layers=$WMS_LAYER&styles=&format=image/png&transparent=true&width=$width&height=$height&crs=EPSG:3857&bbox=${bounds.minX},${bounds.minY},${bounds.maxX},${bounds.maxY}$timeFilter"
        return fetchBitmap(url)
    }

    /**
     * Takes the first time `Dimension` element in the capabilities. It splits its comma list and
     * keeps the values that parse as an `Instant`, dropping others such as intervals, then returns
     * the newest. It returns null if the fetch fails, nothing matches, or nothing parses.
     */
    private fun fetchLatestRadarTime(): Long? {
        val capabilitiesUrl =
            "$WMS_BASE_URL?service=WMS&version=1.3.0&request=GetCapabilities"
        val capabilities = fetchText(capabilitiesUrl) ?: return null
        val match = Regex("""<Dimension[^>]*name="time"[^>]*>([^<]+)</Dimension>""", RegexOption.IGNORE_CASE)
            .find(capabilities)
            ?: return null
        return match.groupValues[1]
            .split(',')
            .mapNotNull { value -> runCatching { Instant.parse(value.trim()).toEpochMilli() }.getOrNull() }
            .maxOrNull()
    }

    /**
     * An HTTP error status throws when the input stream is read and is caught here. Undecodable
     * bytes make `decodeStream` return null.
     */
    private fun fetchBitmap(urlString: String): Bitmap? {
        return try {
            val connection = openConnection(urlString)
            connection.inputStream.use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        } catch (error: Exception) {
            Log.d(TAG, "Bitmap fetch failed: ${error.message}")
            null
        }
    }

    /**
     * Uses a shorter 8 s timeout than image fetches; any failure returns null without logging.
     */
    private fun fetchText(urlString: String): String? {
        return try {
            val connection = openConnection(urlString, timeoutMs = 8_000)
            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Wraps the connection with Firebase Performance instrumentation. The cast assumes an http or
     * https URL.
     */
    private fun openConnection(urlString: String, timeoutMs: Int = 15_000): HttpURLConnection {
        return (FirebasePerfUrlConnection.instrument(URL(urlString).openConnection()) as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            requestMethod = "GET"
            setRequestProperty("User-Agent", DEFAULT_USER_AGENT)
        }
    }

    /**
     * Draws a white 8 dp disc under a blue 4 dp disc, leaving a 4 dp white ring; `density`
     * converts dp to pixels.
     */
    private fun drawLocationPin(canvas: Canvas, x: Float, y: Float, density: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        canvas.drawCircle(x, y, 8f * density, paint)
        paint.color = Color.rgb(0, 122, 255)
        canvas.drawCircle(x, y, 4f * density, paint)
    }

    /**
     * Maps a position into pixel coordinates of a world 512*2^zoom px wide. For example, latitude
     * 0, longitude 0 at zoom 0 gives (256, 256).
     */
    private fun worldPixel(latitude: Double, longitude: Double, zoom: Int): WorldPoint {
        val clampedLatitude = latitude.coerceIn(-MAX_MERCATOR_LATITUDE, MAX_MERCATOR_LATITUDE)
        val sinLatitude = sin(clampedLatitude * PI / 180.0)
        val worldSize = TILE_SIZE * 2.0.pow(zoom.toDouble())
        val y = (0.5 - ln((1 + sinLatitude) / (1 - sinLatitude)) / (4.0 * PI)) * worldSize
        val x = (longitude + 180.0) / 360.0 * worldSize
        return WorldPoint(x, y)
    }

    /**
     * Gives EPSG:3857 metres; longitude 180 gives x of about 20037508, half the circumference.
     */
    private fun mercator(latitude: Double, longitude: Double): Pair<Double, Double> {
        val clampedLatitude = latitude.coerceIn(-MAX_MERCATOR_LATITUDE, MAX_MERCATOR_LATITUDE)
        val x = longitude * EARTH_RADIUS * PI / 180.0
        val y = ln(tan(clampedLatitude * PI / 180.0 / 2.0 + PI / 4.0)) * EARTH_RADIUS
        return x to y
    }

    private data class MercatorBounds(
        val minX: Double,
        val minY: Double,
        val maxX: Double,
        val maxY: Double
    )

    private data class WorldPoint(
        val x: Double,
        val y: Double
    )
}
