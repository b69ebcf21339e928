/*
 * Builds the data set a weather widget shows for one coordinate pair, using NOAA MapClick, the NWS
 * api.weather.gov endpoints and Open-Meteo through blocking HttpURLConnection calls.
 * fetchWeatherData drives the flow: it gets current conditions through a chain of fallbacks, a
 * daily forecast and an hourly list for subscribers, and active alerts for all users, then derives
 * the high/low display labels and icon names. Most helpers turn failures into null, an empty list
 * or placeholder values, but the forecast path and the Open-Meteo current-conditions call let some
 * exceptions escape. The object keeps no mutable state, and each call creates its own date
 * formatters.
 */
package com.dorvevan.wiseweather

import android.content.Context
import android.util.Log
import com.dorvevan.wiseweather.widgets.v2.widgetForecastTimeZone
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shared weather data fetching logic for all widget sizes
 */
object WidgetWeatherDataFetcher {
    /**
     * Tag for every log line here; it is also passed to WidgetSubscriptionReader.readLatest in
     * readSubscriptionStatus.
     */
    private const val TAG = "WidgetWeatherFetcher"
    /**
     * Sent as the User-Agent header on every MapClick and api.weather.gov request; the Open-Meteo
     * requests set no User-Agent.
     */
    private const val USER_AGENT = "(EverythingWeather, contact@mail.example)"
    /**
     * Age limit for a MapClick observation: 150 minutes is two and a half hours. An older
     * observation, or one whose Date cannot be parsed, makes fetchCurrentConditions return null.
     */
    private const val STALE_OBSERVATION_MINUTES = 150
    /**
     * Budget for the first MapClick attempt, applied separately to the connect timeout and to the
     * read timeout.
     */
    private const val MAPCLICK_INITIAL_TIMEOUT_MS = 3000
    /**
     * Shorter budget for the single retry, which runs after the first MapClick attempt returns
     * null for any reason.
     */
    private const val MAPCLICK_GRACE_TIMEOUT_MS = 2000
    /** Maximum number of hourly periods parsed. */
    private const val MAX_PARSED_HOURLY_PERIODS = 12
    /** UTC offsets in hours of the zone tokens that end a MapClick "Date". */
    private val MAPCLICK_ZONE_OFFSET_HOURS = mapOf(
        "EST" to -5, "EDT" to -4, "CST" to -6, "CDT" to -5, "MST" to -7, "MDT" to -6,
        "PST" to -8, "PDT" to -7, "AKST" to -9, "AKDT" to -8, "HST" to -10
    )

    /** Data classes for weather information */
    data class CurrentConditions(
        val temperature: Int,
        val condition: String,
        val humidity: Int,
        val windSpeed: Int,
        val windDirection: String,
        val windGust: Int?  // Optional gust in mph
    )
    
    /**
     * Labels shown next to the high and low values. isEveningMode is set to true only by
     * calculateDisplayTempsWithLabels, when today has no daytime period left and the high
     * therefore belongs to tomorrow.
     */
    data class DisplayTempLabels(
        val highLabel: String,
        val lowLabel: String,
        val isEveningMode: Boolean
    )

    /**
     * Result of a daily-forecast fetch. days holds at most five built ForecastDay entries,
     * isDaytime comes from the solar calculation, rawPeriods keeps the NWS period objects for the
     * label logic, and forecastTimeZoneId is the points endpoint's timeZone, or null when it is
     * absent or on fallback paths.
     */
    data class ForecastFetchResult(
        val days: List<ForecastDay>,
        val isDaytime: Boolean,
        val rawPeriods: List<JSONObject>,
        val forecastTimeZoneId: String?
    )

    // Hazard priority ranking (lower is more severe)
    fun getHazardPriority(eventName: String): Int {
        // Matching uses substrings of the lowercased event name, tested from top to bottom, and
        // the first hit sets the rank. "Tornado Warning" gives 1 and "Winter Storm Watch" gives 6.
        // An event that matches no keyword ranks 99, behind every listed hazard.
        val lower = eventName.lowercase()
        return when {
            lower.contains("tornado") -> 1
            lower.contains("hurricane") -> 2
            lower.contains("severe thunderstorm") -> 3
            lower.contains("flash flood") -> 4
            // This check must stay after the flash flood check, because every flash flood event
            // name also contains "flood".
            lower.contains("flood") -> 5
            lower.contains("winter storm") -> 6
            lower.contains("blizzard") -> 7
            lower.contains("ice storm") -> 8
            // Wind chill events contain "wind", so they stop here at 9 and never reach the cold
            // rank of 11.
            lower.contains("wind") -> 9
            lower.contains("heat") -> 10
            lower.contains("cold") -> 11
            lower.contains("freeze") -> 12
            lower.contains("frost") -> 13
            else -> 99
        }
    }
    
    /**
     * Fetch weather data with optional current conditions and forecast.
     * 
     * @param context Application context
     * @param latitude Location latitude
     * @param longitude Location longitude
     * @param locationName Display name for the location
     * @return WidgetWeatherData package with conditions, forecast, and hazards, or null without
     *   current conditions
     */
    suspend fun fetchWeatherData(
        context: Context,
        latitude: Double,
        longitude: Double,
        locationName: String
    ): WidgetWeatherData? = withContext(Dispatchers.IO) {
        // The whole body runs on Dispatchers.IO because every helper it calls does blocking
        // network I/O on the calling thread.
        Log.d(TAG, "📡 Fetching weather data for WidgetWeatherFetcher: '$locationName'")
        
        // Subscription status comes from the cache the widget shares with the app.
        val isSubscribed = WidgetSubscriptionReader.isSubscribed(context)
        
        // Always fetch current conditions if we have valid coordinates
        val currentConditions = if (latitude != 0.0 && longitude != 0.0) {
            // A coordinate of exactly 0.0 on either axis counts as no location. In that case no
            // request runs, and the function returns null because current conditions are required.
            fetchCurrentConditions(latitude, longitude)
        } else {
            Log.w(TAG, "⚠️ Skipping current conditions - no valid location")
            null
        }
        
        // Forecast is fetched for subscribed users only
        val forecastResult = if (latitude != 0.0 && longitude != 0.0 && isSubscribed) {
            // Nothing in this coroutine catches forecast exceptions. Errors rethrown by the retry
            // wrapper, or thrown by its fallback fetch, propagate to the caller of
            // fetchWeatherData.
            fetchForecastDataWithPeriodsRetry(latitude, longitude)
        } else {
            if (latitude == 0.0 || longitude == 0.0) {
                Log.w(TAG, "⚠️ Skipping forecast fetch - no valid location")
            } else {
                Log.d(TAG, "🔒 Skipping forecast fetch - subscription required")
            }
            // Placeholder used when there is no forecast. Its isDaytime of true means the
            // current-conditions icon below uses the day variant for these requests.
            ForecastFetchResult(emptyList(), true, emptyList(), null)
        }

        val forecastDays = forecastResult.days

        // Raw NWS periods allow the calendar-aware Today/Tomorrow labels. They are empty when the
        // retry wrapper fell back to fetchForecastData or when no forecast was fetched; the built
        // days then drive calculateDisplayTemps.
        val displayTemps = if (forecastResult.rawPeriods.isNotEmpty()) {
            calculateDisplayTempsWithLabels(forecastResult.rawPeriods, forecastResult.forecastTimeZoneId)
        } else {
            // The evening flag from calculateDisplayTemps is dropped here. On this path the labels
            // are always High/Tonight and evening mode is always off.
            val (h, l, _) = calculateDisplayTemps(forecastDays, forecastResult.isDaytime)
            Triple(h, l, DisplayTempLabels("High", "Tonight", false))
        }
        val (displayHigh, displayLow, displayLabels) = displayTemps
        
        // Hourly forecast for subscribed users
        val hourlyForecast = if (latitude != 0.0 && longitude != 0.0 && isSubscribed) {
            // fetchHourlyForecast catches its own errors, so this call yields at most an empty
            // list and never throws.
            fetchHourlyForecast(latitude, longitude)
        } else {
            emptyList()
        }
        
        // Hazards are fetched for all users
        val hazardInfo = if (latitude != 0.0 && longitude != 0.0) {
            // fetchAlerts never throws; any failure comes back as (null, 0), meaning no hazard and
            // no extra count.
            fetchAlerts(latitude, longitude)
        } else {
            Pair(null, 0)
        }
        
        // When current conditions are null, this returns null only after the forecast, hourly and
        // alert requests have already run. The result is therefore either complete or absent,
        // never partial.
        return@withContext WidgetWeatherData(
            lastUpdate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
            subscription = readSubscriptionStatus(context),
            location = LocationData(name = locationName, latitude = latitude, longitude = longitude),
            hazard = hazardInfo.first,
            additionalHazardsCount = hazardInfo.second,
            current = currentConditions?.let {
                // The first and third arguments are the same Fahrenheit value and the second is
                // its Celsius conversion, so 72°F gives 22°C. The icon uses the forecast's
                // isDaytime: the solar result for subscribers, otherwise the placeholder's true.
                CurrentWeather(it.temperature, fahrenheitToCelsius(it.temperature), it.temperature, it.condition,
                    mapCurrentConditionToAppIcon(it.condition, forecastResult.isDaytime), it.humidity, it.windSpeed, it.windDirection, it.windGust)
            } ?: return@withContext null,
            displayTemps = DisplayTemps(displayHigh, displayLow, displayLabels.highLabel, displayLabels.lowLabel, displayLabels.isEveningMode),
            forecast = forecastDays,
            hourly = hourlyForecast
        )
    }

    /**
     * Current conditions from NOAA MapClick (with one shorter retry), falling back to the
     * NWS observation API when MapClick is unavailable. Returns null when neither source is
     * usable or the MapClick observation is stale, so the caller can fall back to Open-Meteo.
     */
    fun fetchCurrentConditions(latitude: Double, longitude: Double): CurrentConditions? {
        // Any null from the first attempt triggers one retry with the shorter budget, whether it
        // came from a timeout, a non-200 status, a missing block or an incomplete observation.
        // MapClick therefore costs up to two attempts before the NWS path is tried.
        val currentObs = fetchMapClickObservation(latitude, longitude, MAPCLICK_INITIAL_TIMEOUT_MS)
            ?: run {
                Log.w(TAG, "MapClick initial timeout (${MAPCLICK_INITIAL_TIMEOUT_MS}ms) - grace retry")
                fetchMapClickObservation(latitude, longitude, MAPCLICK_GRACE_TIMEOUT_MS)
            }
        if (currentObs == null) {
            Log.w(TAG, "MapClick unavailable - trying NWS observation API fallback")
            // The NWS path makes three requests in sequence and also needs a derivable condition
            // text; if either part fails it returns null.
            val nwsConditions = fetchNwsObservationCurrent(latitude, longitude)
            if (nwsConditions != null) {
                return nwsConditions
            }

            Log.w(TAG, "NWS observation API unavailable - using Open-Meteo fallback (matching app)")
            // In fetchWeatherData, a null at this point makes the whole widget result null.
            return null
        }
        // Staleness applies only to MapClick data. A stale observation returns null right away
        // without trying the NWS observation fallback.
        if (isMapClickObservationStale(currentObs)) {
            Log.w(TAG, "MapClick observation stale (>${STALE_OBSERVATION_MINUTES}min) - using Open-Meteo fallback")
            return null
        }
        // Parsing can still return null when every field resolves to its default value.
        return parseMapClickObservation(currentObs, latitude, longitude)
    }

    /**
     * One MapClick attempt with a hard per-attempt timeout so the widget load
     * cannot stall indefinitely. Returns null on timeout/error so callers
     * can retry or fall back. Does not mutate global HttpsURLConnection defaults.
     */
    private fun fetchMapClickObservation(latitude: Double, longitude: Double, timeoutMs: Int): JSONObject? {
        // FcstType=json asks MapClick for a JSON body; only its currentobservation block is read.
        val url = "https://forecast.weather.gov/MapClick.php?lat=$latitude&lon=$longitude&FcstType=json"
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.connectTimeout = timeoutMs
            // The same budget bounds the connect phase and each read, so neither phase waits
            // longer than timeoutMs.
            connection.readTimeout = timeoutMs

            val responseCode = connection.responseCode
            if (responseCode != 200) {
                Log.w(TAG, "MapClick API returned code $responseCode")
                null
            } else {
                val response = connection.inputStream.bufferedReader().readText()
                val json = JSONObject(response)
                // The early returns inside try still pass through finally, so the connection is
                // closed on every path out of this block.
                val currentObs = json.optJSONObject("currentobservation") ?: return null
                if (!hasUsableMapClickObservation(currentObs)) {
                    Log.w(TAG, "MapClick observation was incomplete for $latitude,$longitude")
                    return null
                }
                currentObs
            }
        } catch (e: Exception) {
            // Timeouts, I/O errors and JSON errors all land here alike. The log includes the
            // budget so the first attempt and the retry can be told apart.
            Log.w(TAG, "MapClick fetch failed (${timeoutMs}ms budget): ${e.message}")
            null  // caller retries or falls back
        } finally {
            connection.disconnect()
        }
    }

    /**
     * All three tests must pass. Temp must parse as a number, Date must be something other than
     * "NA" or "Data is Old", and the station needs both an id and a name other than "NA". For
     * example, Temp "NA" fails even when the station fields are present.
     */
    private fun hasUsableMapClickObservation(currentObs: JSONObject): Boolean {
        val temp = currentObs.optString("Temp", "").trim()
        val date = currentObs.optString("Date", "").trim()
        val id = currentObs.optString("id", "").trim()
        val name = currentObs.optString("name", "").trim()
        val hasTemp = temp.isNotEmpty() && temp != "NA" && temp.toDoubleOrNull() != null
        val hasDate = date.isNotEmpty() && date != "NA" && date != "Data is Old"
        val hasStation = id.isNotEmpty() && name.isNotEmpty() && name != "NA"
        return hasTemp && hasDate && hasStation
    }

    /**
     * Converts MapClick's string fields, where "NA" or unparseable text becomes 0, "N" or null. A
     * missing condition is filled from other sources before the result is built.
     */
    private fun parseMapClickObservation(currentObs: JSONObject, latitude: Double, longitude: Double): CurrentConditions? {
        // kotlin.math.round rounds half to even: "71.5" gives 72 and "70.5" gives 70. The "NA" and
        // non-numeric cases cannot occur here, because hasUsableMapClickObservation already
        // required a numeric Temp.
        val temperature = currentObs.optString("Temp", "0")
            .let { if (it != "NA") round(it.toDoubleOrNull() ?: 0.0).toInt() else 0 }
        val rawWeather = currentObs.optString("Weather", "Unknown")
        var condition = when {
            // The "NA" check ignores case. Other text is only trimmed, so a whitespace-only value
            // becomes "" here and is then caught by the supplement check.
            rawWeather.isEmpty() || rawWeather.equals("NA", true) -> "Unknown"
            else -> rawWeather.trim()
        }
        // The supplement tries the NWS latest-observation text first and Open-Meteo's WMO code
        // only if that gives nothing. An unusable MapClick condition can therefore add up to four
        // more requests: three to NWS and one to Open-Meteo.
        if (needsOpenMeteoConditionSupplement(condition)) {
            val nwsWeather = fetchNwsObservationConditionText(latitude, longitude)
            if (!nwsWeather.isNullOrBlank()) {
                condition = nwsWeather
                Log.d(TAG, "📍 Condition from NWS observation API (MapClick text unusable): $condition")
            } else {
                val wmoCode = fetchOpenMeteoWeatherCodeForSupplement(latitude, longitude)
                if (wmoCode != null) {
                    // The code comes back already sanitized with Open-Meteo's own precipitation
                    // and cloud cover, so a thunderstorm with rain falling stays one.
                    val rawWmo = wmoCodeToCondition(wmoCode)
                    // A code with no mapping leaves the condition as "Unknown".
                    if (rawWmo != "Unknown") {
                        condition = rawWmo
                        Log.d(TAG, "📍 Condition from Open-Meteo WMO (NWS text unusable): $condition")
                    }
                }
            }
        }
        // Relh must be an integer string; a decimal such as "45.5" fails toIntOrNull and gives 0.
        val humidity = currentObs.optString("Relh", "0")
            .let { if (it != "NA") (it.toIntOrNull() ?: 0) else 0 }
        val windSpeed = currentObs.optString("Winds", "0")
            .let { if (it != "NA") round(it.toDoubleOrNull() ?: 0.0).toInt() else 0 }
        // Windd is in degrees. Non-numeric text becomes 0 degrees, which maps to "N", the same
        // result as "NA".
        val windDirection = currentObs.optString("Windd", "0")
            .let { if (it != "NA") degreesToCardinal((it.toDoubleOrNull() ?: 0.0).toInt()) else "N" }
        // Gust is optional: a blank value, "NA" or text without digits gives null.
        val windGust = parseWindValue(currentObs.optString("Gust", "").trim())

        // Only the combination of all four defaults counts as a placeholder; any one real value
        // keeps the observation.
        if (temperature == 0 && condition == "Unknown" && humidity == 0 && windSpeed == 0) {
            Log.w(TAG, "MapClick observation resolved to placeholder values for $latitude,$longitude")
            return null
        }

        Log.d(TAG, "📍 MapClick: ${temperature}°F, $condition, ${humidity}% humidity, ${windSpeed}mph $windDirection")
        return CurrentConditions(
            temperature = temperature,
            condition = condition,
            humidity = humidity,
            windSpeed = windSpeed,
            windDirection = windDirection,
            windGust = windGust
        )
    }

    /** True if MapClick observation is older than [STALE_OBSERVATION_MINUTES] (or unparseable). */
    private fun isMapClickObservationStale(currentObs: JSONObject): Boolean {
        // A missing or unparseable Date counts as stale.
        val epochMs = parseMapClickObservationEpochMs(currentObs.optString("Date", "")) ?: return true
        // An observation 3 hours old is 180 minutes old, over the 150 limit, so it is rejected;
        // one 2 hours old is kept.
        val ageMinutes = (System.currentTimeMillis() - epochMs) / 60_000.0
        return ageMinutes > STALE_OBSERVATION_MINUTES
    }

    /**
     * MapClick "Date" is local without a year, e.g. "30 May 2:41 pm CDT" or "30 May 14:41".
     * Returns epoch ms, or null when absent ("NA"/"Data is Old") or unparseable.
     */
    private fun parseMapClickObservationEpochMs(dateStr: String): Long? {
        val trimmed = dateStr.trim()
        // These placeholders carry no time, so null comes back and isMapClickObservationStale
        // treats the observation as stale.
        if (trimmed.isEmpty() || trimmed == "NA" || trimmed == "Data is Old") return null
        // Drop trailing timezone token (e.g. "CDT") so the pattern below stays simple.
        val cleaned = trimmed.replace(Regex("""\s+(CST|CDT|EST|EDT|PST|PDT|MST|MDT|AKST|AKDT|HST)$"""), "").trim()
        // The token's offset is the station's zone, which the time is read in. Without a token the
        // device's zone is assumed.
        val zone = MAPCLICK_ZONE_OFFSET_HOURS[trimmed.substringAfterLast(' ')]
            ?.let { TimeZone.getTimeZone("GMT$it") } ?: TimeZone.getDefault()
        // The calendar in the resolved zone supplies the current year, because the MapClick text
        // has none.
        val calendar = Calendar.getInstance(zone)
        val year = calendar.get(Calendar.YEAR)
        // Both patterns parse in Locale.US, with the 12-hour form tried first. Non-lenient parsing
        // rejects out-of-range fields rather than rolling them over.
        val formats = listOf(
            SimpleDateFormat("d MMM h:mm a", Locale.US),
            SimpleDateFormat("d MMM HH:mm", Locale.US)
        )
        for (fmt in formats) {
            fmt.isLenient = false
            fmt.timeZone = zone
            val parsed = try {
                // "30 May 2:41 pm CDT" is cleaned to "30 May 2:41 pm", and CDT selects zone GMT-5.
                // The 12-hour pattern then reads 14:41 on 30 May in that zone.
                fmt.parse(cleaned)
            } catch (_: ParseException) {
                null
            } ?: continue
            // SimpleDateFormat fills the missing year with 1970. The calendar keeps the parsed
            // month, day and time and replaces the year with the current one before the epoch
            // value is taken.
            calendar.time = parsed
            calendar.set(Calendar.YEAR, year)
            return calendar.timeInMillis
        }
        // Reached when neither pattern matched, such as text with seconds or a different word
        // order.
        return null
    }

    /**
     * Returns only the condition text, for the MapClick supplement. It costs the same three NWS
     * requests as a full observation.
     */
    private fun fetchNwsObservationConditionText(latitude: Double, longitude: Double): String? {
        val observation = fetchLatestNwsObservation(latitude, longitude) ?: return null
        return deriveConditionTextFromObservation(observation)
    }

    /** Current conditions from the NWS observation API (latest observation at the nearest station). */
    private fun fetchNwsObservationCurrent(latitude: Double, longitude: Double): CurrentConditions? {
        val props = fetchLatestNwsObservation(latitude, longitude) ?: return null
        // Without a derivable condition the whole observation is rejected, even when temperature
        // and wind are present.
        val condition = deriveConditionTextFromObservation(props) ?: return null
        // The formula converts Celsius to Fahrenheit: 21.7 gives 71.06, rounded to 71. A missing
        // or null value gives NaN from optDouble and then 0.
        val temperature = props.optJSONObject("temperature")?.optDouble("value", Double.NaN)
            ?.takeIf { !it.isNaN() }
            ?.let { round(it * 9.0 / 5.0 + 32.0).toInt() }
            ?: 0
        // Humidity is truncated, not rounded: 64.9 gives 64.
        val humidity = props.optJSONObject("relativeHumidity")?.optDouble("value", Double.NaN)
            ?.takeIf { !it.isNaN() }
            ?.toInt()
            ?: 0
        // The factor 0.621371 converts km/h to mph: 16 gives 9.94, rounded to 10.
        val windSpeed = props.optJSONObject("windSpeed")?.optDouble("value", Double.NaN)
            ?.takeIf { !it.isNaN() }
            ?.let { round(it * 0.621371).toInt() }
            ?: 0
        // Degrees are truncated before the cardinal lookup; a missing direction reads as "N".
        val windDirection = props.optJSONObject("windDirection")?.optDouble("value", Double.NaN)
            ?.takeIf { !it.isNaN() }
            ?.let { degreesToCardinal(it.toInt()) }
            ?: "N"
        // Unlike the other fields, the gust stays null when missing instead of defaulting to 0.
        val gust = props.optJSONObject("windGust")?.optDouble("value", Double.NaN)
            ?.takeIf { !it.isNaN() }
            ?.let { round(it * 0.621371).toInt() }
        Log.d(TAG, "📍 NWS observation API: ${temperature}°F, $condition")
        return CurrentConditions(
            temperature = temperature,
            condition = condition,
            humidity = humidity,
            windSpeed = windSpeed,
            windDirection = windDirection,
            windGust = gust
        )
    }

    /**
     * Makes three chained requests, each with a 5 s connect and read budget. The points lookup
     * names the observationStations URL, the first station in that list is used, and the
     * properties of its latest observation are returned. A non-200 status at any step returns
     * null; missing keys or an empty station list throw JSON exceptions that end in null.
     */
    private fun fetchLatestNwsObservation(latitude: Double, longitude: Double): JSONObject? {
        return try {
            val pointsUrl = "https://api.weather.gov/points/$latitude,$longitude"
            val pointsConnection = URL(pointsUrl).openConnection() as HttpURLConnection
            pointsConnection.requestMethod = "GET"
            pointsConnection.setRequestProperty("User-Agent", USER_AGENT)
            pointsConnection.connectTimeout = 5_000
            pointsConnection.readTimeout = 5_000
            if (pointsConnection.responseCode != HttpURLConnection.HTTP_OK) return null
            val pointsJson = JSONObject(pointsConnection.inputStream.bufferedReader().readText())
            pointsConnection.disconnect()

            // getJSONObject and getString throw when a key is absent, which ends in the catch
            // below.
            val stationsUrl = pointsJson.getJSONObject("properties").getString("observationStations")
            val stationsConnection = URL(stationsUrl).openConnection() as HttpURLConnection
            stationsConnection.requestMethod = "GET"
            stationsConnection.setRequestProperty("User-Agent", USER_AGENT)
            stationsConnection.connectTimeout = 5_000
            stationsConnection.readTimeout = 5_000
            if (stationsConnection.responseCode != HttpURLConnection.HTTP_OK) return null
            val stationsJson = JSONObject(stationsConnection.inputStream.bufferedReader().readText())
            stationsConnection.disconnect()

            val features = stationsJson.getJSONArray("features")
            // Only the first listed station is used; no distance or freshness check happens here.
            val stationId = features.getJSONObject(0).getJSONObject("properties").getString("stationIdentifier")

            val latestUrl = "https://api.weather.gov/stations/$stationId/observations/latest"
            val latestConnection = URL(latestUrl).openConnection() as HttpURLConnection
            latestConnection.requestMethod = "GET"
            latestConnection.setRequestProperty("User-Agent", USER_AGENT)
            latestConnection.connectTimeout = 5_000
            latestConnection.readTimeout = 5_000
            if (latestConnection.responseCode != HttpURLConnection.HTTP_OK) return null
            val latestJson = JSONObject(latestConnection.inputStream.bufferedReader().readText())
            latestConnection.disconnect()
            // Returns the properties block, or null when the response has none.
            latestJson.optJSONObject("properties")
        } catch (e: Exception) {
            Log.w(TAG, "NWS observation API fetch failed: ${e.message}")
            null
        }
    }

    /**
     * Tries three sources in order. First the text description; then any present-weather entry,
     * reported only as the generic "Precipitation"; then the amount code of the first cloud layer.
     * With no text and no present weather, a first layer of "BKN" gives "Mostly Cloudy", and any
     * unlisted amount gives null.
     */
    private fun deriveConditionTextFromObservation(observation: JSONObject): String? {
        val textDescription = observation.optString("textDescription", "").trim()
        if (textDescription.isNotEmpty() && !textDescription.equals("NA", true)) {
            return textDescription
        }
        observation.optJSONArray("presentWeather")?.let { present ->
            if (present.length() > 0) {
                return "Precipitation"
            }
        }
        observation.optJSONArray("cloudLayers")?.let { layers ->
            if (layers.length() > 0) {
                val firstLayer = layers.getJSONObject(0)
                return when (firstLayer.optString("amount")) {
                    "CLR", "SKC" -> "Clear"
                    "FEW" -> "Mostly Clear"
                    "SCT" -> "Partly Cloudy"
                    "BKN" -> "Mostly Cloudy"
                    "OVC" -> "Cloudy"
                    else -> null
                }
            }
        }
        return null
    }

    /**
     * The comparison trims and ignores case, so "na", " Unknown " and "not observed" all call for
     * a supplement.
     */
    internal fun needsOpenMeteoConditionSupplement(condition: String): Boolean {
        val trimmed = condition.trim()
        return trimmed.isEmpty() ||
            trimmed.equals("NA", true) ||
            trimmed.equals("Unknown", true) ||
            trimmed.equals("Not Observed", true)
    }

    /**
     * Holds the condition text together with the is_day flag reported alongside it.
     */
    internal data class OpenMeteoConditionSupplement(
        val condition: String,
        val isDay: Boolean
    )

    /**
     * Reads the weather code along with precipitation and cloud cover so the thunderstorm
     * sanitiser can apply, then maps the code to text. A code that maps to "Unknown" returns null,
     * and a missing is_day counts as day.
     */
    private fun parseOpenMeteoConditionSupplement(current: JSONObject): OpenMeteoConditionSupplement? {
        if (!current.has("weather_code")) return null
        val rawCode = current.getInt("weather_code")
        val precip = if (current.has("precipitation")) current.getDouble("precipitation") else null
        val clouds = if (current.has("cloud_cover")) current.getDouble("cloud_cover") else null
        val isDay = current.optInt("is_day", 1) == 1
        val weatherCode = sanitizeOpenMeteoWeatherCode(rawCode, precip, clouds, isDay)
        val condition = wmoCodeToCondition(weatherCode)
        if (condition.equals("Unknown", true)) return null
        return OpenMeteoConditionSupplement(condition = condition, isDay = isDay)
    }

    /**
     * Makes one Open-Meteo request with an 8 s budget per phase. A non-200 status, a missing block
     * or field, or any exception gives null.
     */
    internal fun fetchOpenMeteoConditionSupplement(latitude: Double, longitude: Double): OpenMeteoConditionSupplement? {
        val apiUrl = "https://api.open-meteo.com/v1/forecast?" +
            "latitude=$latitude&longitude=$longitude&" +
            "current=weather_code,precipitation,cloud_cover,is_day&" +
            "temperature_unit=fahrenheit&wind_speed_unit=mph&timezone=auto"
        val connection = URL(apiUrl).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Open-Meteo supplement returned code ${connection.responseCode}")
                return null
            }
            val json = JSONObject(connection.inputStream.bufferedReader().readText())
            val current = json.optJSONObject("current") ?: return null
            parseOpenMeteoConditionSupplement(current)
        } catch (e: Exception) {
            Log.w(TAG, "Open-Meteo supplement failed: ${e.message}")
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Sends the same request as fetchOpenMeteoConditionSupplement but returns the sanitised WMO
     * code instead of text. is_day is used only inside the sanitiser; the caller maps the code
     * itself.
     */
    private fun fetchOpenMeteoWeatherCodeForSupplement(latitude: Double, longitude: Double): Int? {
        val apiUrl = "https://api.open-meteo.com/v1/forecast?" +
            "latitude=$latitude&longitude=$longitude&" +
            "current=weather_code,precipitation,cloud_cover,is_day&" +
            "temperature_unit=fahrenheit&wind_speed_unit=mph&timezone=auto"
        val connection = URL(apiUrl).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Open-Meteo supplement returned code ${connection.responseCode}")
                return null
            }
            val json = JSONObject(connection.inputStream.bufferedReader().readText())
            val current = json.optJSONObject("current") ?: return null
            if (!current.has("weather_code")) return null
            val rawCode = current.getInt("weather_code")
            val precip = if (current.has("precipitation")) current.getDouble("precipitation") else null
            val clouds = if (current.has("cloud_cover")) current.getDouble("cloud_cover") else null
            val isDay = current.optInt("is_day", 1) == 1
            sanitizeOpenMeteoWeatherCode(rawCode, precip, clouds, isDay)
        } catch (e: Exception) {
            Log.w(TAG, "Open-Meteo supplement failed: ${e.message}")
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Open-Meteo current conditions, used as a fallback when the NOAA sources are unavailable.
     * Returns placeholder values (0 / "Unknown" / "N") on a non-200 response or a missing
     * "current" block; network and parse errors are thrown to the caller.
     */
    fun fetchCurrentConditionsOpenMeteo(latitude: Double, longitude: Double): CurrentConditions {
        // These are the same all-default values that parseMapClickObservation rejects as a
        // placeholder. A caller can tell this result from a real reading only by its values.
        val noData = CurrentConditions(
            temperature = 0,
            condition = "Unknown",
            humidity = 0,
            windSpeed = 0,
            windDirection = "N",
            windGust = null
        )
        // Units are requested in Fahrenheit and mph, so the values are used below without
        // conversion.
        val apiUrl = "https://api.open-meteo.com/v1/forecast?" +
            "latitude=$latitude&longitude=$longitude&" +
            "current=temperature_2m,relative_humidity_2m,weather_code,precipitation,cloud_cover,wind_speed_10m,wind_gusts_10m,wind_direction_10m&" +
            "temperature_unit=fahrenheit&wind_speed_unit=mph&timezone=auto"
        val connection = URL(apiUrl).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            // The budget is 15 s per phase. There is no catch here, so timeouts and JSON errors
            // propagate to the caller once finally has closed the connection.
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Open-Meteo API returned code ${connection.responseCode}")
                return noData
            }
            val json = JSONObject(connection.inputStream.bufferedReader().readText())

            val current = json.optJSONObject("current") ?: return noData

            val temperature = round(current.optDouble("temperature_2m", 0.0)).toInt()
            val humidity = round(current.optDouble("relative_humidity_2m", 0.0)).toInt()
            val windSpeed = round(current.optDouble("wind_speed_10m", 0.0)).toInt()
            // A missing gust defaults to the sustained speed, and a rounded result of 0 becomes
            // null. With no gust and 8 mph wind the gust is 8; calm air with no gust gives null.
            val windGust = round(current.optDouble("wind_gusts_10m", windSpeed.toDouble())).toInt()
                .takeIf { it > 0 }
            val windDirection = degreesToCardinal(round(current.optDouble("wind_direction_10m", 0.0)).toInt())
            // A missing weather code reads as 0, which maps to "Clear".
            val rawWeatherCode = current.optInt("weather_code", 0)
            val precip = if (current.has("precipitation")) current.getDouble("precipitation") else null
            val clouds = if (current.has("cloud_cover")) current.getDouble("cloud_cover") else null
            val isDay = current.optInt("is_day", 1) == 1
            val weatherCode = sanitizeOpenMeteoWeatherCode(rawWeatherCode, precip, clouds, isDay)
            val condition = wmoCodeToCondition(weatherCode)

            Log.d(TAG, "📍 Open-Meteo: ${temperature}°F, $condition, ${humidity}% humidity, ${windSpeed}mph gust ${windGust ?: "n/a"}mph $windDirection")

            CurrentConditions(
                temperature = temperature,
                condition = condition,
                humidity = humidity,
                windSpeed = windSpeed,
                windDirection = windDirection,
                windGust = windGust
            )
        } finally {
            connection.disconnect()
        }
    }

    /** Parse MapClick-style wind strings like "12 mph" or "--" into mph Int. */
    private fun parseWindValue(raw: String): Int? {
        // "12 mph" gives 12, "12.6" gives 13, and "--" has no digit so it gives null. Only the
        // first number counts, so "10-15" gives 10.
        if (raw.isBlank()) return null
        val trimmed = raw.trim()
        if (trimmed.equals("NA", true)) return null
        val match = Regex("[-+]?\\d*\\.?\\d+").find(trimmed) ?: return null
        return match.value.toDoubleOrNull()?.let { round(it).toInt() }
    }

    /**
     * Downgrades thunderstorm codes (95/96/99) to a cloud-cover based code when no
     * meaningful precipitation is reported.
     */
    private fun sanitizeOpenMeteoWeatherCode(
        weatherCode: Int,
        precipitationMm: Double?,
        cloudCoverPercent: Double?,
        isDay: Boolean
    ): Int {
        // Only codes 95, 96 and 99 are changed; every other code passes through unchanged.
        if (weatherCode !in listOf(95, 96, 99)) return weatherCode
        // More than 0.05 mm of precipitation keeps the thunderstorm code; null precipitation
        // counts as dry.
        if (precipitationMm != null && precipitationMm > 0.05) return weatherCode
        // Code 95 with 0.0 mm and 60% cloud becomes 2 (Partly Cloudy). With 90% cloud it becomes 3
        // (Overcast), and at night with 30% cloud it becomes 1 (Mainly Clear).
        return when {
            cloudCoverPercent == null -> if (isDay) 2 else 1
            cloudCoverPercent >= 85.0 -> 3
            cloudCoverPercent >= 55.0 -> 2
            cloudCoverPercent >= 25.0 -> if (isDay) 2 else 1
            else -> if (isDay) 1 else 0
        }
    }

    /**
     * Shower codes 80 to 82 reuse the rain texts and codes 85 and 86 reuse the snow texts, so
     * showers and steady precipitation look the same downstream. Unlisted codes give "Unknown",
     * which the callers treat as no condition.
     */
    private fun wmoCodeToCondition(code: Int): String {
        return when (code) {
            0 -> "Clear"
            1 -> "Mainly Clear"
            2 -> "Partly Cloudy"
            3 -> "Overcast"
            45 -> "Foggy"
            48 -> "Freezing Fog"
            51 -> "Light Drizzle"
            53 -> "Moderate Drizzle"
            55 -> "Heavy Drizzle"
            56 -> "Light Freezing Drizzle"
            57 -> "Heavy Freezing Drizzle"
            61 -> "Light Rain"
            63 -> "Moderate Rain"
            65 -> "Heavy Rain"
            66 -> "Light Freezing Rain"
            67 -> "Heavy Freezing Rain"
            71 -> "Light Snow"
            73 -> "Moderate Snow"
            75 -> "Heavy Snow"
            77 -> "Snow grains"
            80 -> "Light Rain"
            81 -> "Moderate Rain"
            82 -> "Heavy Rain"
            85 -> "Light Snow"
            86 -> "Heavy Snow"
            95 -> "Thunderstorm"
            96 -> "Thunderstorm with hail"
            99 -> "Thunderstorm with hail"
            else -> "Unknown"
        }
    }
    
    /**
     * Asks SolarCalculator for day or night in the zone returned by widgetForecastTimeZone; the
     * sunrise/sunset lookup is used only for the log line. Any exception yields true.
     */
    private fun calculateIsDaytime(latitude: Double, longitude: Double, forecastTimeZoneId: String? = null): Boolean {
        return try {
            val timeZone = widgetForecastTimeZone(forecastTimeZoneId, longitude)
            val now = Date()
            val isDaytime = SolarCalculator.isDaytime(latitude, longitude, now, timeZone)
            val times = SolarCalculator.getSunriseSunset(latitude, longitude, now, timeZone)
            if (times != null) {
                val formatter = SimpleDateFormat("HH:mm", Locale.US).apply { this.timeZone = timeZone }
                Log.d(TAG, "☀️ Solar (${latitude}, ${longitude}, tz=${timeZone.id}): sunrise=${formatter.format(times.first)}, sunset=${formatter.format(times.second)}, isDaytime=$isDaytime")
            } else {
                Log.d(TAG, "☀️ Solar (${latitude}, ${longitude}, tz=${timeZone.id}): isDaytime=$isDaytime (fallback)")
            }
            isDaytime
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error calculating solar position: ${e.message}")
            true
        }
    }
    
    /**
     * Makes up to two attempts. A timeout on either attempt is logged and the loop moves on; any
     * other exception is retried on the first attempt and rethrown on the second. The loop
     * finishes only when the second attempt timed out, and then fetchForecastData makes fresh
     * points and forecast requests.
     */
    fun fetchForecastDataWithPeriodsRetry(latitude: Double, longitude: Double): ForecastFetchResult {
        repeat(2) { attempt ->
            try {
                return fetchForecastDataWithPeriods(latitude, longitude)
            } catch (e: SocketTimeoutException) {
                Log.w(TAG, "⏱️ Forecast fetch timeout (attempt ${attempt + 1}) for $latitude,$longitude: ${e.message}")
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Forecast fetch error (attempt ${attempt + 1}) for $latitude,$longitude: ${e.message}")
                if (attempt == 1) {
                    throw e
                }
            }
        }
        // Both attempts timed out: fall back to the forecast-only fetch
        val (days, isDaytime) = fetchForecastData(latitude, longitude)
        // The empty rawPeriods and null zone ID steer fetchWeatherData to calculateDisplayTemps.
        return ForecastFetchResult(days, isDaytime, emptyList(), null)
    }

    /**
     * Makes the points lookup, then requests the forecast URL it names. Exceptions are not caught
     * here and reach the retry wrapper; both connections are closed in finally blocks.
     */
    private fun fetchForecastDataWithPeriods(latitude: Double, longitude: Double): ForecastFetchResult {
        val pointsUrl = "https://api.weather.gov/points/$latitude,$longitude"
        val pointsConnection = URL(pointsUrl).openConnection() as HttpURLConnection
        try {
            pointsConnection.apply {
                requestMethod = "GET"
                setRequestProperty("User-Agent", USER_AGENT)
                connectTimeout = 15000
                readTimeout = 15000
            }

            if (pointsConnection.responseCode == HttpURLConnection.HTTP_OK) {
                val pointsResponse = pointsConnection.inputStream.bufferedReader().readText()
                val pointsJson = JSONObject(pointsResponse)
                val properties = pointsJson.optJSONObject("properties")
                    ?: return ForecastFetchResult(emptyList(), calculateIsDaytime(latitude, longitude), emptyList(), null)
                val forecastUrl = properties.optString("forecast", "")
                val forecastTimeZoneId = properties.optString("timeZone", "").takeIf { it.isNotBlank() }
                val isDaytime = calculateIsDaytime(latitude, longitude, forecastTimeZoneId)

                if (forecastUrl.isNotEmpty()) {
                    // TimeZone.getTimeZone returns GMT for an unrecognised ID, so a malformed
                    // timeZone value would group and label days in GMT.
                    val locationTimeZone = forecastTimeZoneId?.let { TimeZone.getTimeZone(it) }
                        ?: TimeZone.getDefault()
                    val forecastConnection = URL(forecastUrl).openConnection() as HttpURLConnection
                    try {
                        forecastConnection.apply {
                            requestMethod = "GET"
                            setRequestProperty("User-Agent", USER_AGENT)
                            connectTimeout = 15000
                            readTimeout = 15000
                        }

                        if (forecastConnection.responseCode == HttpURLConnection.HTTP_OK) {
                            val forecastResponse = forecastConnection.inputStream.bufferedReader().readText()
                            val forecastJson = JSONObject(forecastResponse)
                            val forecastArray = forecastJson.optJSONObject("properties")
                                ?.optJSONArray("periods")
                                ?: return ForecastFetchResult(emptyList(), isDaytime, emptyList(), forecastTimeZoneId)

                            // Each period is kept as its JSONObject so
                            // calculateDisplayTempsWithLabels can later regroup the periods by
                            // date.
                            val periods = (0 until forecastArray.length()).map { forecastArray.getJSONObject(it) }
                            val forecastDays = buildForecastDaysFromPeriods(periods, locationTimeZone)
                            Log.d(TAG, "📅 Forecast: ${forecastDays.size} days, ${periods.size} raw periods (tz=${locationTimeZone.id})")
                            return ForecastFetchResult(forecastDays, isDaytime, periods, forecastTimeZoneId)
                        }
                    } finally {
                        forecastConnection.disconnect()
                    }
                }
                // Reached when the forecast URL is empty or its request returned a non-200 status.
                return ForecastFetchResult(emptyList(), isDaytime, emptyList(), forecastTimeZoneId)
            }
            Log.w(TAG, "Points API returned code ${pointsConnection.responseCode}")
            return ForecastFetchResult(emptyList(), calculateIsDaytime(latitude, longitude), emptyList(), null)
        } finally {
            pointsConnection.disconnect()
        }
    }
    
    /**
     * Makes two requests: the points lookup for the forecastHourly URL and time zone, then the
     * hourly periods. Any exception anywhere gives an empty list.
     */
    fun fetchHourlyForecast(latitude: Double, longitude: Double): List<HourlyForecast> {
        return try {
            val pointsUrl = "https://api.weather.gov/points/$latitude,$longitude"
            val pointsConnection = URL(pointsUrl).openConnection() as HttpURLConnection
            try {
                pointsConnection.apply {
                    requestMethod = "GET"
                    setRequestProperty("User-Agent", USER_AGENT)
                    connectTimeout = 15000
                    readTimeout = 15000
                }
                
                if (pointsConnection.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Points API returned code ${pointsConnection.responseCode}")
                    return emptyList()
                }
                
                val pointsResponse = pointsConnection.inputStream.bufferedReader().readText()
                val pointsJson = JSONObject(pointsResponse)
                val properties = pointsJson.optJSONObject("properties") ?: return emptyList()
                val forecastTimeZoneId = properties.optString("timeZone", "").takeIf { it.isNotBlank() }
                val locationTimeZone = forecastTimeZoneId?.let { TimeZone.getTimeZone(it) }
                    ?: TimeZone.getDefault()
                val forecastHourlyUrl = properties.optString("forecastHourly", "")
                
                if (forecastHourlyUrl.isEmpty()) {
                    Log.w(TAG, "No forecastHourly URL in Points API response")
                    return emptyList()
                }
                
                Log.d(TAG, "📊 Fetching hourly forecast from: $forecastHourlyUrl")
                
                val hourlyConnection = URL(forecastHourlyUrl).openConnection() as HttpURLConnection
                try {
                    hourlyConnection.apply {
                        requestMethod = "GET"
                        setRequestProperty("User-Agent", USER_AGENT)
                        connectTimeout = 15000
                        readTimeout = 15000
                    }
                    
                    if (hourlyConnection.responseCode != HttpURLConnection.HTTP_OK) {
                        Log.w(TAG, "Hourly forecast API returned code ${hourlyConnection.responseCode}")
                        return emptyList()
                    }
                    
                    val hourlyResponse = hourlyConnection.inputStream.bufferedReader().readText()
                    val hourlyJson = JSONObject(hourlyResponse)
                    val hourlyProperties = hourlyJson.optJSONObject("properties") ?: return emptyList()
                    val periodsArray = hourlyProperties.optJSONArray("periods") ?: return emptyList()
                    
                    val hourlyList = mutableListOf<HourlyForecast>()
                    val now = Date()
                    // The XXX pattern reads offsets such as "-05:00", so each parse yields the
                    // correct instant whatever the formatter's own zone is.
                    val utcDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                    // Labels use the location's zone and are lowercased, so 15:00 local time
                    // becomes "3pm".
                    val hourFormat = SimpleDateFormat("ha", Locale.US)
                    hourFormat.timeZone = locationTimeZone
                    Log.d(TAG, "🕒 Hourly label timezone: ${locationTimeZone.id}")
                    
                    for (i in 0 until periodsArray.length()) {
                        val period = periodsArray.getJSONObject(i)
                        
                        val startTime = period.optString("startTime", "")
                        if (startTime.isEmpty()) continue
                        
                        val dateTime = try {
                            utcDateFormat.parse(startTime)
                        } catch (e: Exception) {
                            null
                        }
                        // Only periods starting strictly after now are kept, which skips the hour
                        // already in progress. Start times that fail to parse are dropped.
                        if (dateTime != null && dateTime.after(now)) {
                            val hourLabel = hourFormat.format(dateTime).lowercase(Locale.US)
                            val temp = period.optInt("temperature", 0)
                            val condition = period.optString("shortForecast", "Unknown").trim()
                            // Day or night for each hour comes from the sun's position at that
                            // hour, not from the period's own isDaytime flag.
                            val isDaytime = SolarCalculator.isDaytime(latitude, longitude, dateTime, locationTimeZone)
                            val iconName = mapHourlyConditionToAppIcon(condition, isDaytime)
                            // A missing or null probability gives 0.
                            val precipChance = period.optJSONObject("probabilityOfPrecipitation")?.optInt("value", 0) ?: 0
                            val windSpeedText = period.optString("windSpeed", "0 mph")
                            // Only the first token is read: "10 to 15 mph" gives 10 and "Calm"
                            // gives 0.
                            val windSpeed = windSpeedText.split(" ").firstOrNull()?.toIntOrNull() ?: 0
                            val windDir = period.optString("windDirection", "")
                            
                            hourlyList.add(HourlyForecast(
                                time = startTime,
                                hourLabel = hourLabel,
                                temperature = temp,
                                condition = condition,
                                icon = iconName,
                                precipChance = precipChance,
                                windSpeed = windSpeed,
                                windDirection = windDir
                            ))

                            // The cap counts only kept periods, so up to twelve future hours are
                            // returned when the API has them.
                            if (hourlyList.size >= MAX_PARSED_HOURLY_PERIODS) break
                        }
                    }
                    
                    Log.d(TAG, "✅ Parsed ${hourlyList.size} hourly forecast periods (capped at $MAX_PARSED_HOURLY_PERIODS)")
                    hourlyList
                } finally {
                    hourlyConnection.disconnect()
                }
            } finally {
                pointsConnection.disconnect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error fetching hourly forecast: ${e.message}", e)
            emptyList()
        }
    }
    
    /**
     * Sends one request to the active-alerts endpoint for the point. The inner catch covers
     * request and parse failures; the outer one covers building the URL and opening the
     * connection.
     */
    fun fetchAlerts(latitude: Double, longitude: Double): Pair<String?, Int> {
        return try {
            val url = "https://api.weather.gov/alerts/active?point=$latitude,$longitude"
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = "GET"
                    setRequestProperty("User-Agent", USER_AGENT)
                    connectTimeout = 10000
                    readTimeout = 10000
                }
                
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().readText()
                    val json = JSONObject(response)
                    val features = json.optJSONArray("features") ?: return Pair(null, 0)

                    // Collect alert properties, excluding test alerts and outlooks
                    val alerts = mutableListOf<JSONObject>()
                    for (i in 0 until features.length()) {
                        val props = features.getJSONObject(i).optJSONObject("properties") ?: continue
                        val event = props.optString("event", "")
                        val status = props.optString("status", "")

                        // Test messages and hazardous weather outlooks never count toward the top
                        // hazard or the extra count.
                        if (status == "Test") continue
                        if (event.lowercase().contains("hazardous weather outlook")) continue

                        alerts.add(props)
                    }

                    if (alerts.isNotEmpty()) {
                        // Sort by hazard priority
                        alerts.sortBy { getHazardPriority(it.optString("event", "")) }
                        
                        // sortBy is stable, so alerts of equal rank keep the API's order. Flood
                        // Watch, Tornado Warning and Wind Advisory rank 5, 1 and 9, and the result
                        // is ("Tornado Warning", 2).
                        val topHazard = alerts[0].optString("event", null)
                        // The count excludes the top hazard itself.
                        val count = alerts.size - 1
                        Log.d(TAG, "⚠️ Found ${alerts.size} critical hazards")
                        Pair(topHazard, count)
                    } else {
                        Pair(null, 0)
                    }
                } else {
                    Log.w(TAG, "Alerts API returned code ${connection.responseCode}")
                    Pair(null, 0)
                }
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Alerts fetch failed (non-critical): ${e.message}")
                Pair(null, 0)  // Hazards are optional
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Alerts fetch error (non-critical): ${e.message}")
            Pair(null, 0)
        }
    }
    
    /**
     * Groups periods by calendar date in the location zone, then builds at most five days,
     * earliest first. For each date the first daytime period supplies the high, condition,
     * precipitation chance and start time, and the first night period supplies the low. A date
     * that has only a night period uses that single temperature for both high and low.
     */
    private fun buildForecastDaysFromPeriods(
        rawPeriods: List<JSONObject>,
        locationTimeZone: TimeZone
    ): List<ForecastDay> {
        if (rawPeriods.isEmpty()) return emptyList()
        
        val utcDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        val dayKeyFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = locationTimeZone
        }
        val dayNameFormat = SimpleDateFormat("EEE", Locale.US).apply {
            timeZone = locationTimeZone
        }
        val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        
        // Keys are in yyyy-MM-dd form, so sorting them as strings puts them in date order.
        val periodsByDay = linkedMapOf<String, MutableList<JSONObject>>()
        for (period in rawPeriods) {
            val startStr = period.optString("startTime", "")
            if (startStr.isBlank()) continue
            val startDate = try {
                utcDateFormat.parse(startStr)
            } catch (_: Exception) {
                null
            } ?: continue
            val dayKey = dayKeyFormat.format(startDate)
            periodsByDay.getOrPut(dayKey) { mutableListOf() }.add(period)
        }
        
        // Today is judged in the location zone, the same zone used for the keys.
        val todayKey = dayKeyFormat.format(Date())
        val forecastDays = mutableListOf<ForecastDay>()
        
        for (dayKey in periodsByDay.keys.sorted()) {
            if (forecastDays.size >= 5) break
            val periods = periodsByDay[dayKey] ?: continue
            val dayPeriod = periods.find { it.optBoolean("isDaytime", false) }
            val nightPeriod = periods.find { !it.optBoolean("isDaytime", true) }
            // A period whose isDaytime flag is missing counts as neither day nor night. A date
            // holding only such periods has no representative and is skipped, and it does not use
            // up one of the five slots.
            val representative = dayPeriod ?: nightPeriod ?: continue
            val isDaytime = representative.optBoolean("isDaytime", true)
            // optInt gives 0 for a missing temperature, so a daytime period without one shows 0
            // rather than the night value.
            val high = dayPeriod?.optInt("temperature", 0) ?: nightPeriod?.optInt("temperature", 0) ?: 0
            // The low stays null when the date has no night period.
            val low = nightPeriod?.optInt("temperature")
            val condition = representative.optString("shortForecast", "Unknown").trim().ifEmpty { "Unknown" }
            val precipChance = representative.optJSONObject("probabilityOfPrecipitation")
                ?.optInt("value", 0) ?: 0
            val startTimeStr = representative.optString("startTime", "")
            val startDate = try {
                utcDateFormat.parse(startTimeStr)
            } catch (_: Exception) {
                null
            } ?: Date()
            
            // Only today's date is renamed, to Today or Tonight depending on its representative
            // period. Other dates use the short weekday name in the location zone, such as "Wed".
            val dayOfWeek = when {
                dayKey == todayKey && isDaytime -> "Today"
                dayKey == todayKey && !isDaytime -> "Tonight"
                else -> dayNameFormat.format(startDate)
            }
            
            // The stored date is the representative period's start time, written in UTC ISO form.
            val utcDateTimeString = utcFormat.format(startDate)
            val iconName = mapHourlyConditionToAppIcon(condition, isDaytime)
            
            forecastDays.add(
                ForecastDay(
                    date = utcDateTimeString,
                    dayOfWeek = dayOfWeek,
                    high = high,
                    low = low,
                    condition = condition,
                    icon = iconName,
                    precipChance = precipChance
                )
            )
        }
        
        return forecastDays
    }
    
    /**
     * Forecast-only path, reached after the second attempt times out. isDaytime is computed before
     * any request and without a zone ID. Non-200 responses leave the day list empty, and
     * exceptions propagate.
     */
    private fun fetchForecastData(latitude: Double, longitude: Double): Pair<List<ForecastDay>, Boolean> {
        // Calculate isDaytime from sunrise/sunset
        val isDaytime = calculateIsDaytime(latitude, longitude)
        
        // Fetch forecast from weather.gov
        val pointsUrl = "https://api.weather.gov/points/$latitude,$longitude"
        val pointsConnection = URL(pointsUrl).openConnection() as HttpURLConnection
        try {
            pointsConnection.apply {
                requestMethod = "GET"
                setRequestProperty("User-Agent", USER_AGENT)
                connectTimeout = 15000
                readTimeout = 15000
            }
            
            val forecastDays = mutableListOf<ForecastDay>()
            
            if (pointsConnection.responseCode == HttpURLConnection.HTTP_OK) {
                val pointsResponse = pointsConnection.inputStream.bufferedReader().readText()
                val pointsJson = JSONObject(pointsResponse)
                val properties = pointsJson.optJSONObject("properties") ?: return Pair(emptyList(), isDaytime)
                val forecastUrl = properties.optString("forecast", "")
                
                if (forecastUrl.isNotEmpty()) {
                    val locationTimeZone = properties.optString("timeZone", "")
                        .takeIf { it.isNotBlank() }
                        ?.let { TimeZone.getTimeZone(it) }
                        ?: TimeZone.getDefault()
                    val forecastConnection = URL(forecastUrl).openConnection() as HttpURLConnection
                    try {
                        forecastConnection.apply {
                            requestMethod = "GET"
                            setRequestProperty("User-Agent", USER_AGENT)
                            connectTimeout = 15000
                            readTimeout = 15000
                        }
                        
                        if (forecastConnection.responseCode == HttpURLConnection.HTTP_OK) {
                            val forecastResponse = forecastConnection.inputStream.bufferedReader().readText()
                            val forecastJson = JSONObject(forecastResponse)
                            val forecastArray = forecastJson.optJSONObject("properties")
                                ?.optJSONArray("periods") ?: return Pair(emptyList(), isDaytime)
                            val periods = (0 until forecastArray.length()).map { forecastArray.getJSONObject(it) }
                            forecastDays.addAll(buildForecastDaysFromPeriods(periods, locationTimeZone))
                            Log.d(TAG, "📅 Forecast: ${forecastDays.size} days (tz=${locationTimeZone.id})")
                        }
                    } finally {
                        forecastConnection.disconnect()
                    }
                }
            } else {
                Log.w(TAG, "Points API returned code ${pointsConnection.responseCode}")
            }
            
            return Pair(forecastDays, isDaytime)
        } finally {
            pointsConnection.disconnect()
        }
    }
    
    /** Prefers a non-zero value, falling back to the other one when the preferred is missing or 0. */
    private fun resolveWidgetDisplayTemp(preferred: Int?, fallback: Int?): Int {
        // 0 counts as missing, because optInt returns 0 for an absent temperature. Preferred 0
        // with fallback 58 gives 58, both 0 gives 0, and two nulls give 0.
        if (preferred != null && preferred != 0) return preferred
        if (fallback != null && fallback != 0) return fallback
        return preferred ?: fallback ?: 0
    }

    /**
     * Calculate display temps with Today/Tomorrow switching based on calendar dates.
     * 
     * Periods are grouped by date in the forecast time zone (or the device default), then:
     *   - A daytime period for today → today's High / Tonight's Low
     *   - No daytime period left for today (evening) → tomorrow's High / Tonight's Low
     * 
     * @return Triple of (displayHigh, displayLow, labels)
     */
    fun calculateDisplayTempsWithLabels(
        dailyPeriods: List<JSONObject>,
        forecastTimeZoneId: String?
    ): Triple<Int, Int, DisplayTempLabels> {
        // No periods means no data: zeros with the plain High/Low labels.
        if (dailyPeriods.isEmpty()) {
            return Triple(0, 0, DisplayTempLabels("High", "Low", false))
        }

        val zone = forecastTimeZoneId?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
        val now = Date()
        val baseDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = zone }
        val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        val todayDate = baseDateFormat.format(now)
        // Tomorrow is found by adding one calendar day in the zone, not by adding 24 hours.
        val calendar = Calendar.getInstance(zone).apply {
            time = now
            add(Calendar.DAY_OF_MONTH, 1)
        }
        val tomorrowDate = baseDateFormat.format(calendar.time)

        // GROUP periods by date so we can reason about "today" / "tomorrow" independent of daytime/nighttime mix.
        // The forecast time zone (or device default) determines what counts as "today".
        val periodsByDate = mutableMapOf<String, MutableList<JSONObject>>()
        for (period in dailyPeriods) {
            try {
                val startTimeStr = period.optString("startTime", "")
                if (startTimeStr.isNotBlank()) {
                    // A parse failure is logged and its period skipped; a null parse result skips
                    // the period through continue.
                    val date = dateTimeFormat.parse(startTimeStr) ?: continue
                    val dateStr = baseDateFormat.format(date)
                    periodsByDate.getOrPut(dateStr) { mutableListOf() }.add(period)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse date: ${period.optString("startTime")}")
            }
        }

        val todayPeriods = periodsByDate[todayDate] ?: emptyList()
        val tomorrowPeriods = periodsByDate[tomorrowDate] ?: emptyList()

        // When today has no daytime period left, the evening branch below is taken.
        val todayDay = todayPeriods.firstOrNull { it.optBoolean("isDaytime", false) }
        // Tonight falls back to tomorrow's first night period when today has none
        val todayNight = todayPeriods.firstOrNull { !it.optBoolean("isDaytime", true) }
            ?: tomorrowPeriods.firstOrNull { !it.optBoolean("isDaytime", true) }
        val tomorrowDay = tomorrowPeriods.firstOrNull { it.optBoolean("isDaytime", false) }

        // No daytime period left for today (evening) → show Tomorrow's High/Tonight Low
        if (todayDay == null) {
            // In the evening, tonight 55 and tomorrow's day 78 give a high of 78 and a low of 55,
            // labelled Tomorrow/Tonight. If tonight is missing or 0, the low borrows tomorrow's
            // high.
            val tomorrowLow = resolveWidgetDisplayTemp(todayNight?.optInt("temperature"), tomorrowDay?.optInt("temperature"))
            val tomorrowHigh = resolveWidgetDisplayTemp(tomorrowDay?.optInt("temperature"), todayNight?.optInt("temperature"))
            return Triple(tomorrowHigh, tomorrowLow, DisplayTempLabels("Tomorrow", "Tonight", true))
        }

        // Today's daytime period exists → show Today's High/Tonight Low
        val todayHigh = resolveWidgetDisplayTemp(todayDay.optInt("temperature"), todayNight?.optInt("temperature"))
        val todayLow = resolveWidgetDisplayTemp(todayNight?.optInt("temperature"), todayDay.optInt("temperature"))
        return Triple(todayHigh, todayLow, DisplayTempLabels("High", "Tonight", false))
    }
    
    /**
     * Check if current time is after sunset at the given location
     */
    private fun isAfterSunset(latitude: Double, longitude: Double): Boolean {
        // Calls SolarCalculator without a time zone argument. It returns false when no times are
        // available or when an error occurs.
        return try {
            val now = Date()
            val times = SolarCalculator.getSunriseSunset(latitude, longitude, now)
            if (times != null) {
                // Date is Comparable, so >= compares instants; the exact moment of sunset counts
                // as after.
                val afterSunset = now >= times.second
                Log.d(TAG, "🌅 Sunset check: now >= sunset? $afterSunset")
                afterSunset
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error checking sunset time: ${e.message}")
            false
        }
    }
    
    /**
     * Display temps from built forecast days.
     * Use calculateDisplayTempsWithLabels() instead when rawPeriods are available
     */
    fun calculateDisplayTemps(forecast: List<ForecastDay>, isDaytime: Boolean): Triple<Int, Int, Boolean> {
        // Works only from the first one or two built days. When the first day is labelled Tonight,
        // Tonight 52 followed by a day with a high of 75 gives (75, 52, true). Otherwise the first
        // day's high and its low, or 0 if it has none, are returned with false.
        if (forecast.isEmpty()) {
            return Triple(0, 0, false)
        }
        
        val firstPeriod = forecast[0]
        val isFirstPeriodNight = firstPeriod.dayOfWeek.equals("Tonight", ignoreCase = true)
        
        return if (isFirstPeriodNight) {
            // For a night-only day, buildForecastDaysFromPeriods put the same temperature in both
            // high and low, so either value serves as tonight's low.
            val tonightLow = firstPeriod.low ?: firstPeriod.high
            val tomorrowPeriod = forecast.getOrNull(1)
            // With no second day, the high falls back to tonight's own value.
            val tomorrowHigh = tomorrowPeriod?.high ?: firstPeriod.high
            Triple(tomorrowHigh, tonightLow, true)
        } else {
            Triple(firstPeriod.high, firstPeriod.low ?: 0, false)
        }
    }
    
    /**
     * Convert wind degrees to cardinal direction
     */
    private fun degreesToCardinal(degrees: Int): String {
        val directions = arrayOf(
            "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
        )
        // Uses sixteen 22.5° sectors, and rounding centres each sector on its direction. 200°
        // gives 8.89, rounded to 9, which is "SSW"; 350° gives 15.56, rounded to 16, which % 16
        // wraps to "N".
        val index = round((degrees % 360) / 22.5).toInt() % 16
        return directions[index]
    }
    
    /**
     * Convert Fahrenheit to Celsius
     */
    fun fahrenheitToCelsius(fahrenheit: Int): Int {
        // 72°F gives 22.2, rounded to 22°C; 32°F gives 0.
        return ((fahrenheit - 32) * 5.0 / 9.0).let { round(it).toInt() }
    }
    
    /**
     * Map weather condition string to app icon name
     */
    fun mapCurrentConditionToAppIcon(condition: String, isDaytime: Boolean): String {
        // Compact icon codes are checked first, then keyword rules in a fixed order where the
        // first match wins. A specific phrase must therefore sit above any shorter word it
        // contains.
        val conditionString = condition.lowercase(Locale.US).trim()
        if (conditionString.isBlank()) return if (!isDaytime) "clear-night" else "clear-day"

        // A plain condition such as "partly cloudy" normalises to itself, matches no code here and
        // falls through to the text rules. "nbkn,40" normalises to "nbkn" and gives an overcast
        // icon, with isDaytime rather than the n prefix choosing day or night.
        normalizeCompactWeatherIconCode(condition)?.let { compactCode ->
            when (compactCode) {
                "skc", "nskc" -> return if (!isDaytime) "clear-night" else "clear-day"
                "bkn", "wind_bkn", "nbkn", "nwind_bkn" -> return if (isDaytime) "overcast-day" else "overcast-night"
                "few", "wind_few", "nfew", "nwind_few",
                "sct", "wind_sct", "nsct", "nwind_sct" ->
                    return if (isDaytime) "partly-cloudy-day" else "partly-cloudy-night"
                "ovc", "wind_ovc", "novc", "nwind_ovc" -> return "overcast"
            }
        }

        return when {
            conditionString.contains("tornado") ||
            conditionString.contains("funnel cloud") ||
            conditionString.contains("water spout") -> "tornado"

            conditionString.contains("hurricane") ||
            conditionString.contains("tropical storm") ||
            conditionString.contains("typhoon") -> "hurricane"

            // Thunder outranks snow and rain; any mention of snow picks the snowy storm icon.
            conditionString.contains("thunderstorm") ||
            conditionString.contains("t-storm") ||
            conditionString.contains("tstorm") ->
                if (conditionString.contains("snow")) "thunderstorms-snow" else "thunderstorms-rain"

            conditionString.contains("blizzard") -> "snow"

            // Snow together with rain or drizzle maps to sleet, so "Rain And Snow" gives "sleet".
            conditionString.contains("snow") ||
            conditionString.contains("flurries") ||
            conditionString.contains("snow grains") -> {
                if (conditionString.contains("rain") || conditionString.contains("drizzle")) "sleet"
                else "snow"
            }

            conditionString.contains("ice pellets") ||
            conditionString.contains("freezing rain") ||
            conditionString.contains("freezing drizzle") ||
            conditionString.contains("ice crystals") ||
            conditionString.contains("unknown precipitation") ||
            conditionString.contains("unknown precip") -> "sleet"

            conditionString.contains("hail") ||
            conditionString.contains("small hail") ||
            conditionString.contains("snow pellets") -> "hail"

            // This rule must stay above the plain "clear" rule, because "mostly clear" contains
            // "clear".
            conditionString.contains("mostly clear") ->
                when {
                    conditionString.contains("haze") -> if (!isDaytime) "haze-night" else "haze-day"
                    conditionString.contains("breezy") || conditionString.contains("windy") ->
                        if (!isDaytime) "wind" else "sunny-breezy"
                    else -> if (!isDaytime) "mostly-clear-night" else "mostly-sunny-day"
                }

            conditionString.contains("fair") ->
                when {
                    conditionString.contains("haze") -> if (!isDaytime) "haze-night" else "haze-day"
                    conditionString.contains("breezy") || conditionString.contains("windy") ->
                        if (!isDaytime) "wind" else "sunny-breezy"
                    else -> if (isDaytime) "mostly-sunny-day" else "clear-night"
                }

            conditionString.contains("clear") ->
                when {
                    conditionString.contains("haze") -> if (!isDaytime) "haze-night" else "haze-day"
                    conditionString.contains("breezy") || conditionString.contains("windy") ->
                        if (!isDaytime) "wind" else "sunny-breezy"
                    else -> if (!isDaytime) "clear-night" else "clear-day"
                }

            conditionString.contains("few clouds") || conditionString.contains("a few clouds") -> {
                when {
                    conditionString.contains("haze") -> if (!isDaytime) "haze-night" else "haze-day"
                    conditionString.contains("breezy") || conditionString.contains("windy") ->
                        if (!isDaytime) "wind" else "sunny-breezy"
                    else -> if (!isDaytime) "mostly-clear-night" else "mostly-sunny-day"
                }
            }

            // Sun wording that also mentions rain, such as "Mostly Sunny then Chance Showers",
            // gives the partly-cloudy rain icon.
            conditionString.contains("mostly sunny") || conditionString.contains("sunny") ->
                when {
                    conditionString.contains("haze") -> if (!isDaytime) "haze-night" else "haze-day"
                    conditionString.contains("breezy") || conditionString.contains("windy") -> "sunny-breezy"
                    conditionString.contains("rain") || conditionString.contains("shower") ->
                        if (isDaytime) "partly-cloudy-day-rain" else "partly-cloudy-night-rain"
                    else -> if (isDaytime) "mostly-sunny-day" else "clear-night"
                }

            // Precipitation and obscuration words are tested inside this branch in the listed
            // order, so "Partly Cloudy With Haze" at night gives "partly-cloudy-night-haze".
            conditionString.contains("partly cloudy") || conditionString.contains("partly sunny") -> {
                when {
                    conditionString.contains("rain") || conditionString.contains("shower") ->
                        if (isDaytime) "partly-cloudy-day-rain" else "partly-cloudy-night-rain"
                    conditionString.contains("snow") ->
                        if (isDaytime) "partly-cloudy-day-snow" else "partly-cloudy-night-snow"
                    conditionString.contains("drizzle") ->
                        if (isDaytime) "partly-cloudy-day-drizzle" else "partly-cloudy-night-drizzle"
                    conditionString.contains("hail") ->
                        if (isDaytime) "partly-cloudy-day-hail" else "partly-cloudy-night-hail"
                    conditionString.contains("sleet") || conditionString.contains("ice pellets") ->
                        if (isDaytime) "partly-cloudy-day-sleet" else "partly-cloudy-night-sleet"
                    conditionString.contains("fog") || conditionString.contains("mist") ->
                        if (isDaytime) "partly-cloudy-day-fog" else "partly-cloudy-night-fog"
                    conditionString.contains("haze") ->
                        if (isDaytime) "partly-cloudy-day-haze" else "partly-cloudy-night-haze"
                    conditionString.contains("smoke") ->
                        if (isDaytime) "partly-cloudy-day-smoke" else "partly-cloudy-night-smoke"
                    conditionString.contains("breezy") || conditionString.contains("windy") ->
                        if (isDaytime) "partly-cloudy-day-breezy" else "partly-cloudy-night-breezy"
                    else -> if (isDaytime) "partly-cloudy-day" else "partly-cloudy-night"
                }
            }

            conditionString.contains("mostly cloudy") ||
            conditionString.contains("considerable cloudiness") -> {
                when {
                    conditionString.contains("haze") ->
                        if (isDaytime) "mostly-cloudy-day-haze" else "mostly-cloudy-night-haze"
                    conditionString.contains("breezy") || conditionString.contains("windy") -> "cloudy-breezy"
                    else -> if (isDaytime) "overcast-day" else "overcast-night"
                }
            }

            conditionString.contains("overcast") ->
                when {
                    conditionString.contains("breezy") || conditionString.contains("windy") -> "cloudy-breezy"
                    else -> "overcast"
                }

            conditionString.contains("cloudy") || conditionString.contains("clouds") ->
                when {
                    conditionString.contains("breezy") || conditionString.contains("windy") -> "cloudy-breezy"
                    else -> "overcast"
                }

            // Plain rain or showers reach this rule only when no sky wording above matched.
            conditionString.contains("rain") || conditionString.contains("shower") -> "rain"
            conditionString.contains("drizzle") -> "drizzle"
            conditionString.contains("mist") -> "mist"
            conditionString.contains("fog") -> "fog"
            conditionString.contains("dust") || conditionString.contains("sand") -> "dust"
            conditionString.contains("smoke") ->
                if (isDaytime) "partly-cloudy-day-smoke" else "partly-cloudy-night-smoke"
            conditionString.contains("haze") ->
                if (!isDaytime) "haze-night" else "haze-day"

            conditionString.contains("windy") ||
            conditionString.contains("breezy") ||
            conditionString.contains("gusty") -> "wind"

            // Temperature words carry no sky information, so they get the clear icon.
            conditionString.contains("hot") -> if (!isDaytime) "clear-night" else "clear-day"
            conditionString.contains("cold") -> if (!isDaytime) "clear-night" else "clear-day"

            else -> if (!isDaytime) "clear-night" else "clear-day"
        }
    }

    /**
     * Reduces an icon path or file name to its base code. The query and fragment are dropped, then
     * the directories, the image extension and any trailing ",digits" suffix.
     * "icons/sct,20.png?size=small" becomes "sct".
     */
    private fun normalizeCompactWeatherIconCode(condition: String): String? {
        val normalized = condition.trim().lowercase(Locale.US)
        if (normalized.isBlank()) return null
        val pathTail = normalized.substringBefore("?").substringBefore("#").substringAfterLast("/")
        val baseName = pathTail.replace(Regex("""\.(png|gif|jpg|jpeg|svg|webp)$"""), "")
        val withoutLevel = baseName.replace(Regex(""",\d+$"""), "")
        return withoutLevel.ifBlank { null }
    }

    /**
     * Map weather condition text to appropriate Widgets icon name.
     */
    internal fun mapHourlyConditionToAppIcon(condition: String, isDaytime: Boolean): String {
        // Used for the hourly entries and for the daily forecast days. Precipitation wording wins
        // over cloud wording, and blank text gives the clear icon.
        val lower = condition.lowercase(Locale.US).trim()
        if (lower.isBlank()) {
            return if (isDaytime) "wi-day-sunny" else "wi-night-clear"
        }
        val precipitation = extractHourlyPrecipitation(lower)
        val cloudCover = extractHourlyCloudCover(lower)
        return resolveHourlyAppIconName(precipitation, cloudCover, isDaytime)
    }

    private fun extractHourlyPrecipitation(textLower: String): String? {
        // Sorting longest first means the listed order only matters among keywords of equal
        // length.
        val orderedPrecip = listOf(
            "showers and thunderstorms",
            "rain showers",
            "rain and snow",
            "thunderstorms",
            "rain",
            "blowing snow",
            "blizzard",
            "snow",
            "sleet",
            "freezing rain",
            "mixed precipitation",
            "dense fog",
            "fog",
            "patchy fog",
            "widespread fog",
            "areas of fog",
            "freezing fog",
            "drizzle",
            "widespread smoke",
            "areas of smoke",
            "patchy smoke",
            "smoke",
            "blowing dust",
            "widespread frost",
            "frost",
            "patchy frost",
            "areas of frost",
            "mist",
            "haze"
        ).sortedByDescending { it.length }
        // Removes a leading "a 40 percent chance of " wording. Other leftovers such as "slight
        // chance" do no harm, because only keyword containment is tested.
        val norm = textLower.replace(Regex("^a\\s+\\d+\\s+percent\\s+chance\\s+of\\s+"), "")
        // Segments are searched in order and the first segment containing any keyword wins.
        // "Patchy Fog then Sunny" gives "patchy fog" from the first segment; "Sunny then Showers
        // And Thunderstorms" gives "showers and thunderstorms" from the second.
        val segments = norm.split(Regex("\\s+(then|becoming)\\s+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        for (segment in segments) {
            for (precip in orderedPrecip) {
                if (segment.contains(precip)) return precip
            }
        }
        return null
    }

    private fun extractHourlyCloudCover(textLower: String): String? {
        val orderedClouds = listOf(
            "mostly clear",
            "clear",
            "mostly sunny",
            "few clouds",
            "partly cloudy",
            "partly sunny",
            "mostly cloudy",
            "increasing clouds",
            "cloudy",
            "overcast",
            "becoming sunny",
            "gradually becoming sunny",
            "gradually clearing",
            "clearing",
            "decreasing clouds",
            "sunny"
        ).sortedByDescending { it.length }
        // Only the wording before the first "then" or "becoming" describes the sky: "Mostly Cloudy
        // then Slight Chance Rain" leaves "mostly cloudy". Text that starts with "becoming" has no
        // whitespace before it, so it survives and can match "becoming sunny".
        var norm = textLower.replace(Regex("\\s+then\\s+.*$"), "")
        norm = norm.replace(Regex("\\s+becoming\\s+.*$"), "")
            .replace("gradually ", "")
            .trim()
        // The longest phrase is tried first, so "partly cloudy" is found before "cloudy".
        for (cloud in orderedClouds) {
            if (norm.contains(cloud)) return cloud
        }
        return null
    }

    private fun resolveHourlyAppIconName(
        precipitation: String?,
        cloudCover: String?,
        isDaytime: Boolean
    ): String {
        // "rain showers" under "partly cloudy" gives "wi-day-showers" by day and
        // "wi-night-alt-showers" by night. Under "mostly cloudy" it gives "wi-showers".
        if (precipitation != null) {
            return when (precipitation) {
                "areas of fog", "widespread fog", "fog", "freezing fog", "patchy fog", "dense fog", "mist" ->
                    if (isDaytime) "wi-day-fog" else "wi-night-fog"
                "thunderstorms" -> "wi-thunderstorm"
                "blizzard", "snow", "blowing snow" ->
                    when {
                        // Blowing snow and blizzard get the wind-driven snow icon unless the sky
                        // wording is mostly sunny, sunny or partly cloudy.
                        precipitation == "blowing snow" || precipitation == "blizzard" ->
                            if (cloudCover in listOf("mostly sunny", "sunny", "partly cloudy")) {
                                if (isDaytime) "wi-day-snow" else "wi-night-alt-snow"
                            } else {
                                "wi-snow-wind"
                            }
                        cloudCover in listOf("mostly sunny", "sunny", "partly cloudy") ->
                            if (isDaytime) "wi-day-snow" else "wi-night-alt-snow"
                        else -> "wi-snow"
                    }
                "sleet", "freezing rain", "rain and snow", "mixed precipitation" -> "wi-rain-mix"
                "rain showers", "drizzle" ->
                    when (cloudCover) {
                        "clear", "mostly clear", "sunny", "mostly sunny", "partly cloudy" ->
                            if (isDaytime) "wi-day-showers" else "wi-night-alt-showers"
                        else -> "wi-showers"
                    }
                "rain" ->
                    if (cloudCover in setOf("mostly sunny", "sunny", "partly cloudy") && isDaytime) {
                        "wi-day-rain"
                    } else {
                        "wi-rain"
                    }
                "haze" ->
                    when (cloudCover) {
                        "partly cloudy", "partly sunny" ->
                            if (isDaytime) "partly-cloudy-day-haze" else "partly-cloudy-night-haze"
                        "mostly cloudy", "increasing clouds" ->
                            if (isDaytime) "mostly-cloudy-day-haze" else "mostly-cloudy-night-haze"
                        else -> if (isDaytime) "haze-day" else "haze-night"
                    }
                "showers and thunderstorms" ->
                    when (cloudCover) {
                        "clear", "mostly clear", "sunny", "mostly sunny", "partly cloudy" ->
                            if (isDaytime) "wi-day-storm-showers" else "wi-night-alt-storm-showers"
                        else -> "wi-storm-showers"
                    }
                "areas of frost", "widespread frost", "frost", "patchy frost" ->
                    if (isDaytime) "wi-day-sunny" else "wi-night-clear"
                "areas of smoke", "smoke", "widespread smoke", "patchy smoke" -> {
                    // A null cloud cover counts as sunny, so smoke with no sky wording still gets
                    // a day or night icon. Only the four cloudy phrases give the neutral smoke
                    // icon.
                    val sunnyClouds = setOf("mostly sunny", "sunny", "partly cloudy", "partly sunny", "mostly clear", "clear", null)
                    val cloudyClouds = setOf("mostly cloudy", "increasing clouds", "cloudy", "overcast")
                    when {
                        cloudCover in sunnyClouds -> if (isDaytime) "wi-day-smoke" else "wi-night-smoke"
                        cloudCover in cloudyClouds -> "wi-smoke"
                        else -> if (isDaytime) "wi-day-smoke" else "wi-night-smoke"
                    }
                }
                "blowing dust" -> "wi-dust"
                else -> "wi-rain"
            }
        }
        // With no precipitation, the sky wording alone decides the icon. Phrases such as
        // "clearing" or "decreasing clouds" have no entry here and, like no match at all, fall to
        // the clear icon.
        return when (cloudCover) {
            "mostly sunny" -> if (isDaytime) "wi-day-sunny-overcast" else "wi-night-alt-partly-cloudy"
            "mostly clear" -> if (isDaytime) "wi-day-sunny-overcast" else "wi-night-clear"
            "partly cloudy", "partly sunny" -> if (isDaytime) "wi-day-cloudy" else "wi-night-alt-cloudy"
            "few clouds" -> if (isDaytime) "mostly-sunny-day" else "mostly-clear-night"
            "increasing clouds", "mostly cloudy" -> if (isDaytime) "wi-mostly-cloudy-day" else "wi-mostly-cloudy-night"
            "overcast" -> "wi-cloudy"
            "cloudy" -> "wi-cloud"
            "clear", "sunny" -> if (isDaytime) "wi-day-sunny" else "wi-night-clear"
            else -> if (isDaytime) "wi-day-sunny" else "wi-night-clear"
        }
    }
    
    /**
     * Read the cached subscription status (current + historical) for the widget's
     * paywall/recovery gating.
     */
    fun readSubscriptionStatus(context: Context): SubscriptionStatus {
        // Delegates to WidgetSubscriptionReader.readLatest, passing this object's log tag.
        return WidgetSubscriptionReader.readLatest(context, TAG, null, true)
    }

}
