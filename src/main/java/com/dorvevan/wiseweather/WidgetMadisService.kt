package com.dorvevan.wiseweather

import android.content.Context
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Pinned-station live observation provider for the weather widget.
 *
 * Uses the MADIS API (baseUrl + token stored under "widgetMadisConfig").
 */
object WidgetMadisService {

    private const val TAG = "WidgetMadisService"
    // Live obs older than this many minutes is treated as stale
    private const val STALE_OBSERVATION_MINUTES = 150L
    // Temperature readings this many minutes old or older are treated as stale
    private const val STALE_TEMP_MINUTES = 90L

    // -------------------------------------------------------------------------
    // Data classes
    // -------------------------------------------------------------------------

    data class Config(
        val baseUrl: String,
        val token: String
    ) {
        /**
         * Both fields must be non-blank for any request to be made.
         */
        val isConfigured: Boolean get() = baseUrl.isNotBlank() && token.isNotBlank()
    }

    data class Pin(
        val stationId: String,
        val providerId: String?,
        val providerLabel: String?,
        val category: String?,
        val name: String?,
        val pinLat: Double,
        val pinLon: Double,
        /** 0 = exact station pin */
        val matchRadiusMi: Double
    )

    data class Station(
        val stationId: String,
        val name: String?,
        val providerLabel: String?,
        val category: String?,
        /** Observation timestamp (epoch ms) */
        val obsTimeMs: Long?,
        /** Backfilled temperature provenance timestamp (epoch ms) */
        val tempBackfillSourceTsMs: Long?,
        val tempF: Double?,
        val humidity: Double?,
        val windMph: Double?,
        val gustMph: Double?,
        /** Wind direction in degrees (0=N, 180=S) */
        val windDegree: Double?,
        val presentWx: String?
    )

    // -------------------------------------------------------------------------
    // Config + pin loading from widget data / SharedPreferences
    // -------------------------------------------------------------------------

    /**
     * Returns the MADIS backend config. Prefers the widget data store,
     * falling back to persisted SharedPreferences.
     */
    fun loadConfig(context: Context): Config? {
        val json = WidgetDataModule.getWidgetData(context, "widgetMadisConfig")
            ?: WidgetDataModule.getSharedPreferences(context)
                .getString("widgetMadisConfig", null)
            ?: return null
        return try {
            val obj = JSONObject(json)
            Config(
                baseUrl = obj.optString("baseUrl", "").trim().trimEnd('/'),
                token = obj.optString("token", "").trim()
            ).takeIf { it.isConfigured }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse widgetMadisConfig: ${e.message}")
            null
        }
    }

    /**
     * Returns the pins that are not blocked and have valid coordinates.
     */
    fun loadPins(context: Context): List<Pin> {
        val json = WidgetDataModule.getWidgetData(context, "widgetPinnedObs")
            ?: WidgetDataModule.getSharedPreferences(context)
                .getString("widgetPinnedObs", null)
            ?: return emptyList()
        return try {
            val obj   = JSONObject(json)
            val blocked = parseBlockedStationIds(obj)
            val arr   = obj.optJSONArray("pins") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val p   = arr.optJSONObject(i) ?: return@mapNotNull null
                val stationId = sanitizeStationId(p.optString("stationId", ""))
                // Blocked IDs are sanitized the same way as pin IDs, so control characters cannot
                // make a blocked station slip through.
                if (stationId.isEmpty() || blocked.contains(stationId)) return@mapNotNull null
                val lat = p.optDouble("pinLat", Double.NaN)
                val lon = p.optDouble("pinLon", Double.NaN)
                // A pin without both coordinates is skipped. A missing matchRadiusMi defaults to
                // 0, which makes it an exact pin.
                if (lat.isNaN() || lon.isNaN()) return@mapNotNull null
                Pin(
                    stationId     = stationId,
                    providerId    = p.optString("providerId", null),
                    providerLabel = p.optString("providerLabel", null),
                    category      = p.optString("category", null),
                    name          = p.optString("name", null),
                    pinLat        = lat,
                    pinLon        = lon,
                    matchRadiusMi = p.optDouble("matchRadiusMi", 0.0)
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse widgetPinnedObs: ${e.message}")
            // A malformed top-level document discards every pin, whereas a malformed single entry
            // is only skipped.
            emptyList()
        }
    }

    /**
     * The setting currently used to choose a GPS fallback source.
     * Defaults to "metar" when missing or unreadable.
     */
    fun loadDefaultSource(context: Context): String {
        val json = WidgetDataModule.getWidgetData(context, "widgetPinnedObs")
            ?: WidgetDataModule.getSharedPreferences(context)
                .getString("widgetPinnedObs", null)
            ?: return "metar"
        return try {
            // "mesonet" is stored as an alias and collapses to "any".
            normalizeDefaultSource(JSONObject(json).optString("defaultSource", "metar"))
        } catch (e: Exception) {
            "metar"
        }
    }

    /**
     * Returns station IDs that should never be used by pinned or GPS-nearest
     * widget weather.
     */
    fun loadBlockedStationIds(context: Context): Set<String> {
        val json = WidgetDataModule.getWidgetData(context, "widgetPinnedObs")
            ?: WidgetDataModule.getSharedPreferences(context)
                .getString("widgetPinnedObs", null)
            ?: return emptySet()
        return try {
            parseBlockedStationIds(JSONObject(json))
        } catch (e: Exception) {
            emptySet()
        }
    }

    /**
     * Returns the best-matching pin for [latitude]/[longitude].
     * Priority: smallest radius > nearest center; an exact station pin
     * (matchRadiusMi <= 0) is used only when no radius pin covers the location.
     * Returns null if no pin covers the location.
     */
    fun findPinForLocation(pins: List<Pin>, latitude: Double, longitude: Double): Pin? {
        if (pins.isEmpty()) return null

        /** @param radius Double.POSITIVE_INFINITY = station-specific (exact match)  */
        data class Best(val pin: Pin, val dist: Double, val radius: Double)

        val latQ = Math.round(latitude * 1000.0) / 1000.0
        val lonQ = Math.round(longitude * 1000.0) / 1000.0

        var best: Best? = null

        for (pin in pins) {
            val pinLatQ = Math.round(pin.pinLat * 1000.0) / 1000.0
            val pinLonQ = Math.round(pin.pinLon * 1000.0) / 1000.0

            // Exact pins compare coordinates rounded to three decimals, so 43.07456 and 43.0749
            // both become 43.075 and match. Only the first such pin is kept, and its infinite
            // radius means any later covering radius pin replaces it.
            if (pin.matchRadiusMi <= 0.0) {
                // Station-specific pin: match by rounded coordinates only
                if (pinLatQ == latQ && pinLonQ == lonQ && best == null) {
                    best = Best(pin, dist = 0.0, radius = Double.POSITIVE_INFINITY)
                }
                continue
            }

            // Coverage uses the unrounded coordinates, unlike the exact-pin comparison above.
            val distMi = haversineMi(latitude, longitude, pin.pinLat, pin.pinLon)
            if (distMi > pin.matchRadiusMi) continue

            // A smaller radius always wins over a nearer center. Between equal radii the nearer
            // center wins, and an exact tie keeps the earlier pin.
            if (best == null
                || pin.matchRadiusMi < best.radius
                || (pin.matchRadiusMi == best.radius && distMi < best.dist)
            ) {
                best = Best(pin, distMi, pin.matchRadiusMi)
            }
        }

        return best?.pin
    }

    // -------------------------------------------------------------------------
    // MADIS API calls
    // -------------------------------------------------------------------------

    /**
     * Fetches the live observation for [stationId] from the MADIS API.
     * Returns null on error or if data is too stale for display.
     */
    fun fetchStation(stationId: String, config: Config): Station? {
        if (!config.isConfigured || stationId.isBlank()) return null
        // URLEncoder applies form encoding, so a space becomes "+" in the path segment.
        val encoded = URLEncoder.encode(stationId, "UTF-8")
        val json = fetchAuthorized(
            URL("${config.baseUrl}/madis/station/$encoded"),
            config.token
        ) ?: return null
        return try {
            val stationObj = JSONObject(json).optJSONObject("station") ?: return null
            val s = parseStation(stationObj)
            // A station that answers but has stale data is dropped just as a failed request would
            // be.
            if (!isStationFresh(s) || !isTempFresh(s)) null else s
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse station response for $stationId: ${e.message}")
            null
        }
    }

    /**
     * Fetches the nearest METAR station for the given coordinates.
     * Returns null on failure.
     */
    fun fetchNearestMetar(latitude: Double, longitude: Double, config: Config): Station? =
        fetchNearest(latitude, longitude, config, "metar", 25, emptySet())

    /**
     * Fetches the nearest configured default source for GPS fallback.
     * "any" searches every source within 150 mi; otherwise METAR within 35 mi
     * is tried first, then any source within 150 mi.
     *
     * [excludeStationIds] transiently rejects specific stations for this lookup
     * only, without blocking them from future lookups.
     */
    fun fetchNearestDefault(
        latitude: Double,
        longitude: Double,
        config: Config,
        defaultSource: String,
        blockedStationIds: Set<String>,
        excludeStationIds: Set<String> = emptySet(),
    ): Station? {
        if (normalizeDefaultSource(defaultSource) == "any") {
            return fetchNearest(
                latitude,
                longitude,
                config,
                "any",
                150,
                blockedStationIds,
                excludeStationIds,
            )
        }

        // The blocked and excluded sets apply to both the 35 mi METAR attempt and the 150 mi
        // fallback.
        return fetchNearest(
            latitude,
            longitude,
            config,
            "metar",
            35,
            blockedStationIds,
            excludeStationIds,
        ) ?: fetchNearest(
            latitude,
            longitude,
            config,
            "any",
            150,
            blockedStationIds,
            excludeStationIds,
        )
    }

    /**
     * Calls the MADIS nearby endpoint with [source] filter.
     * Iterates candidates and returns the first passing both station and temp freshness checks.
     */
    private fun fetchNearest(
        latitude: Double,
        longitude: Double,
        config: Config,
        source: String,
        radiusMi: Int,
        blockedStationIds: Set<String>,
        excludeStationIds: Set<String> = emptySet(),
    ): Station? {
        if (!config.isConfigured) return null
        val latQ = quantizeNearbyCoordinate(latitude)
        val lonQ = quantizeNearbyCoordinate(longitude)
        val json = fetchAuthorized(
            URL("${config.baseUrl}/madis/nearby?lat=${latQ}&lng=${lonQ}&radius=$radiusMi&limit=10&source=$source"),
            config.token
        ) ?: return null
        return try {
            val stations = JSONObject(json).optJSONArray("stations") ?: return null
            if (stations.length() == 0) return null
            // Candidates are tried in response order, and at most 10 are requested. If every one
            // is blocked, excluded or stale, the result is null without widening the search.
            for (i in 0 until stations.length()) {
                val s   = stations.optJSONObject(i) ?: continue
                val station = parseStation(s)
                val stationId = sanitizeStationId(station.stationId)
                if (stationId.isEmpty() ||
                    blockedStationIds.contains(stationId) ||
                    excludeStationIds.contains(stationId)
                ) continue
                // Use the first candidate that passes both station and temp freshness checks
                if (isStationFresh(station) && isTempFresh(station)) return station.copy(stationId = stationId)
            }
            null
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse nearby response: ${e.message}")
            null
        }
    }

    /**
     * Two decimals, e.g. 43.0746 becomes 43.07, so nearby positions produce the same nearby query.
     */
    private fun quantizeNearbyCoordinate(value: Double): Double =
        Math.round(value * 100.0) / 100.0

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------

    private fun fetchAuthorized(url: URL, token: String): String? {
        // The instrumented connection is opened before the try, so an exception while opening
        // propagates to the caller instead of returning null.
        val conn = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
        return try {
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("x-app-token", token)
            conn.setRequestProperty("Cache-Control", "no-cache")
            // Connect and read limits apply separately, so one request can take about 16 seconds
            // before failing.
            conn.connectTimeout = 8_000
            conn.readTimeout    = 8_000
            val status = conn.responseCode
            // Any 4xx or 5xx status yields null. Returning inside try still runs disconnect in
            // finally.
            if (status >= 400) {
                Log.w(TAG, "$url → HTTP $status")
                return null
            }
            conn.inputStream.bufferedReader().readText()
        } catch (e: Exception) {
            Log.w(TAG, "Request failed: ${e.message}")
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun parseStation(json: JSONObject): Station {
        val curr = json.optJSONObject("current") ?: JSONObject()
        // A missing or zero obsTimeMs becomes null, which makes the station fail the freshness
        // check.
        val obsTimeMs = json.optLong("obsTimeMs", 0L).takeIf { it > 0L }
        val tempBackfill = json.optJSONObject("temp_backfill")
        val tempBackfillSourceTsMs = tempBackfill?.optLong("source_ts_ms", 0L)?.takeIf { it > 0L }
        return Station(
            stationId              = json.optString("stationId", ""),
            name                   = json.optString("name", null),
            providerLabel          = json.optString("providerLabel", null),
            category               = json.optString("category", null),
            obsTimeMs              = obsTimeMs,
            tempBackfillSourceTsMs = tempBackfillSourceTsMs,
            tempF                  = parseStationNumOrNull(curr, "temp_f"),
            humidity               = parseStationNumOrNull(curr, "humidity"),
            windMph                = parseStationNumOrNull(curr, "wind_mph"),
            gustMph                = parseStationNumOrNull(curr, "gust_mph"),
            windDegree             = parseStationNumOrNull(curr, "wind_degree"),
            presentWx              = curr.optString("present_wx", null)?.takeIf { it.isNotBlank() && it != "null" }
        )
    }

    private fun parseStationNumOrNull(obj: JSONObject, key: String): Double? {
        // optDouble coerces numeric strings such as "12.5"; anything non-numeric yields NaN and so
        // null.
        if (!obj.has(key) || obj.isNull(key)) return null
        val v = obj.optDouble(key, Double.NaN)
        return if (v.isNaN()) null else v
    }

    /** Whether the station's live observation is recent enough to display. */
    private fun isStationFresh(station: Station): Boolean {
        val obsTime = station.obsTimeMs ?: return false
        // Integer division drops partial minutes, so an observation 150 min 59 s old still counts
        // as 150 and passes. A timestamp in the future gives a negative age and also passes.
        val ageMin  = (System.currentTimeMillis() - obsTime) / 60_000L
        return ageMin <= STALE_OBSERVATION_MINUTES
    }

    /** Whether the station's temperature reading (or backfill) is recent enough to display.
     *  Checks backfill provenance first; falls back to live observation time. */
    private fun isTempFresh(station: Station): Boolean {
        // A station with no temperature is rejected outright, even if its other fields are fresh.
        if (station.tempF == null) return false
        val ageMin = tempAgeMinutes(station) ?: return false
        // Strict less-than, unlike the station check, so a reading exactly 90 minutes old is
        // stale.
        return ageMin < STALE_TEMP_MINUTES
    }

    private fun tempAgeMinutes(station: Station): Long? {
        // A backfill timestamp takes precedence even when the live observation time is newer.
        val backfillMs = station.tempBackfillSourceTsMs
        if (backfillMs != null) return (System.currentTimeMillis() - backfillMs) / 60_000L
        val obsMs = station.obsTimeMs
        if (obsMs != null) return (System.currentTimeMillis() - obsMs) / 60_000L
        return null
    }

    /** Great-circle distance in miles between two lat/lon pairs (Haversine). */
    private fun haversineMi(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in miles.
        val R    = 3959.0
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dPhi = Math.toRadians(lat2 - lat1)
        val dLam = Math.toRadians(lon2 - lon1)
        val a    = sin(dPhi / 2) * sin(dPhi / 2) + cos(phi1) * cos(phi2) * sin(dLam / 2) * sin(dLam / 2)
        return R * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    // "any" and "mesonet" both map to "any"; everything else is "metar"
    private fun normalizeDefaultSource(value: String?): String =
        when (value) {
            "any", "mesonet" -> "any"
            else -> "metar"
        }

    /**
     * Removes control characters, U+FFFD and U+FFFF, then trims. An ID made only of these becomes
     * empty and is rejected by callers.
     */
    private fun sanitizeStationId(stationId: String?): String =
        (stationId ?: "")
            .replace(Regex("[\\uFFFD\\uFFFF\\u0000-\\u001F\\u007F]"), "")
            .trim()

    private fun parseBlockedStationIds(json: JSONObject): Set<String> {
        val arr = json.optJSONArray("blockedStationIds") ?: return emptySet()
        // Insertion order is kept and duplicates collapse.
        val ids = linkedSetOf<String>()
        for (i in 0 until arr.length()) {
            val stationId = sanitizeStationId(arr.optString(i, ""))
            if (stationId.isNotEmpty()) ids.add(stationId)
        }
        return ids
    }

    private fun degreesToCardinal(degrees: Int): String {
        val dirs = arrayOf("N","NNE","NE","ENE","E","ESE","SE","SSE","S","SSW","SW","WSW","W","WNW","NW","NNW")
        // Each of the 16 sectors spans 22.5°. For example, 350 / 22.5 = 15.56 rounds to 16 and
        // wraps to "N".
        val idx  = Math.round((degrees % 360) / 22.5).toInt()
        // Negative input rounds to a negative index: -30° gives -1, which maps to 15, "NNW".
        return dirs[((idx % 16) + 16) % 16]
    }

    /**
     * Overwrites the appropriate fields of [base] with values from [station].
     * Fields absent in [station] fall back to [base] values.
     */
    fun applyStation(base: WidgetWeatherDataFetcher.CurrentConditions, station: Station): WidgetWeatherDataFetcher.CurrentConditions {
        return base.copy(
            temperature   = station.tempF?.let { Math.round(it).toInt() } ?: base.temperature,
            humidity      = station.humidity?.let { Math.round(it).toInt() } ?: base.humidity,
            windSpeed     = station.windMph?.let { Math.round(it).toInt() } ?: base.windSpeed,
            windGust      = station.gustMph
                ?.let { Math.round(it).toInt().takeIf { g -> g > 0 } ?: base.windGust }
                ?: base.windGust,
            windDirection = station.windDegree?.let { degreesToCardinal(Math.round(it).toInt()) } ?: base.windDirection,
            condition     = station.presentWx?.takeIf { it.isNotBlank() } ?: base.condition,
        )
    }
}
