/*
 * Finds the ECCC city page nearest a latitude/longitude, downloads it and turns its current
 * conditions, hourly rows, daily periods and warnings into one WidgetWeatherData snapshot for the
 * widget. fetchWeatherData drives the whole path: resolveEcccCityPage and fetchEcccCityPageFeature
 * both go through fetchJson, the parse helpers read the JSON into private row classes, and the
 * build helpers turn those rows into hourly and daily widget models. Daily rows are first
 * rewritten as synthetic JSON periods that carry an ISO startTime, an isDaytime flag and a
 * Fahrenheit temperature, and both buildDailyForecast and calculateDisplayTemps read that same
 * list. Temperatures arrive in Celsius and wind in km/h, and they are converted to Fahrenheit and
 * mph before they reach the widget models. A separate Open-Meteo request supplies the location's
 * time zone id, and exceptions thrown while fetching or parsing end as a null result.
 */
package com.dorvevan.wiseweather

import android.content.Context
import android.util.Log
import com.dorvevan.wiseweather.widgets.v2.widgetForecastTimeZone
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Builds widget weather data from the ECCC city page API.
 */
object WidgetEcccDataFetcher {
    /**
     * Log tag for every message here, also passed to WidgetSubscriptionReader.readLatest.
     */
    private const val TAG = "WidgetEcccFetcher"
    /**
     * Sent as the User-Agent header on every request made through fetchJson; the Open-Meteo time
     * zone request does not send it.
     */
    private const val USER_AGENT = "(EverythingWeather, dev@mail.example)"
    /**
     * Base host joined with COLLECTION to build both the bounding-box search URL and the
     * single-item URL.
     */
    private const val ECCC_BASE = "https://api.weather.gc.ca"
    private const val COLLECTION = "citypageweather-realtime"
    /**
     * Upper bound on hourly entries, applied after hours at or before now have been dropped, so it
     * counts future hours only.
     */
    private const val MAX_HOURLY = 12
    /**
     * Upper bound on ForecastDay entries, applied after periods have been grouped by local date.
     */
    private const val MAX_DAILY = 5

    /**
     * Returns null when no city page with coordinates and an id lies in the search box, when the
     * page or its properties cannot be fetched, when current conditions lack a temperature, or
     * when any exception is thrown inside the try. The context is read only for the subscription
     * status.
     */
    suspend fun fetchWeatherData(
        context: Context,
        latitude: Double,
        longitude: Double,
        locationName: String
    ): WidgetWeatherData? {
        return try {
            Log.d(TAG, "🇨🇦 Fetching ECCC weather for $locationName ($latitude, $longitude)")

            // Picks the nearest of the returned city pages whose centres lie within 0.75 degrees
            // of the point on each axis.
            val meta = resolveEcccCityPage(latitude, longitude)
            if (meta == null) {
                Log.w(TAG, "No ECCC city page found near $latitude,$longitude")
                // A return inside the try leaves fetchWeatherData directly, with null as the
                // result.
                return null
            }

            val feature = fetchEcccCityPageFeature(meta.id) ?: return null
            val properties = feature.optJSONObject("properties") ?: return null

            // The id from Open-Meteo is preferred; when that request fails, widgetForecastTimeZone
            // supplies the zone. Only the raw Open-Meteo id, which may be null, is stored as
            // forecastTimeZone, so a fallback zone shapes the local dates and labels but is not
            // reported.
            val openMeteoTz = fetchOpenMeteoTimeZoneId(latitude, longitude)
            val locationTimeZone = openMeteoTz?.let { TimeZone.getTimeZone(it) }
                ?: widgetForecastTimeZone(null, longitude)

            // parseCurrentConditions yields null only when the block or its temperature is
            // missing, and run with return null then aborts the whole fetch.
            val current = parseCurrentConditions(properties.optJSONObject("currentConditions"))
                ?: run {
                    Log.w(TAG, "ECCC city page missing current conditions")
                    return null
                }

            // Missing hourly, daily or warning blocks give empty lists, not a failure, so the
            // widget can still show current conditions alone.
            val hourlyRows = parseHourlyRows(properties.optJSONObject("hourlyForecastGroup"))
            val dailyRows = parseDailyRows(properties.optJSONObject("forecastGroup"))
            val warnings = parseWarnings(properties.opt("warnings"))

            // Day or night for this moment comes from the solar position in the location's zone,
            // and the Open-Meteo supplement below may replace it.
            val day = SolarCalculator.isDaytime(latitude, longitude, Date(), locationTimeZone)
            val rawCondition = current.condition.ifBlank { "Not Observed" }

            var resolvedCondition = rawCondition
            var resolvedIsDay = day
            // When WidgetWeatherDataFetcher judges the ECCC text unusable, the Open-Meteo
            // condition and its day flag replace both values together. If the supplement request
            // returns null, the ECCC text and the solar flag stay.
            if (WidgetWeatherDataFetcher.needsOpenMeteoConditionSupplement(rawCondition)) {
                val supplement = WidgetWeatherDataFetcher.fetchOpenMeteoConditionSupplement(latitude, longitude)
                if (supplement != null) {
                    resolvedCondition = supplement.condition
                    resolvedIsDay = supplement.isDay
                    Log.d(TAG, "🌐 ECCC condition unavailable — using Open-Meteo: $resolvedCondition")
                }
            }

            val currentWeatherIcon = WidgetWeatherDataFetcher.mapHourlyConditionToAppIcon(
                resolvedCondition,
                resolvedIsDay
            )

            // The current temperature and resolved condition are passed as fallbacks for hourly
            // rows that lack their own.
            val hourlyForecasts = buildHourlyForecast(
                hourlyRows,
                latitude,
                longitude,
                locationTimeZone,
                current.temperatureF,
                resolvedCondition
            )

            // ECCC's lastUpdated anchors the weekday names of daily periods to dates; an empty or
            // unparseable value makes the period builder use the current time.
            val lastUpdated = properties.optString("lastUpdated", "")
            val syntheticPeriods = buildSyntheticDailyPeriods(dailyRows, lastUpdated, locationTimeZone)
            val dailyForecasts = buildDailyForecast(syntheticPeriods, locationTimeZone)
            // Both the daily list and the headline high/low read the same synthetic periods, so
            // they agree on which date each period falls on.
            val (highF, lowF, labels) = calculateDisplayTemps(syntheticPeriods, locationTimeZone)
            // The first warning headline becomes the hazard label, and the count of the remaining
            // warnings becomes additionalHazardsCount.
            val (hazardLabel, alertCount) = parseEcccHazards(warnings)

            val subscriptionStatus = WidgetSubscriptionReader.readLatest(context, TAG, null, true)
            // lastUpdate is the moment of this fetch in UTC, not ECCC's own lastUpdated value.
            val updatedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())

            val result = WidgetWeatherData(
                lastUpdate = updatedAt,
                subscription = subscriptionStatus,
                location = LocationData(
                    name = locationName,
                    latitude = latitude,
                    longitude = longitude
                ),
                isDaytime = resolvedIsDay,
                forecastTimeZone = openMeteoTz,
                hazard = hazardLabel,
                additionalHazardsCount = alertCount,
                current = CurrentWeather(
                    temperature = current.temperatureF,
                    temperatureC = current.tempC?.let { kotlin.math.round(it).toInt() } ?: 0,
                    feelsLike = current.feelsLikeF ?: current.temperatureF,
                    condition = resolvedCondition,
                    icon = currentWeatherIcon,
                    humidity = current.humidity,
                    windSpeed = current.windMph,
                    windDirection = current.windDirection,
                    windGust = current.windGustMph?.takeIf { it > 0 }
                ),
                displayTemps = DisplayTemps(
                    high = highF,
                    low = lowF,
                    highLabel = labels.first,
                    lowLabel = labels.second,
                    isEveningMode = labels.third
                ),
                forecast = dailyForecasts,
                hourly = hourlyForecasts
            )

            Log.d(TAG, "✅ ECCC widget data: ${current.temperatureF}°F, $resolvedCondition, hourly=${hourlyForecasts.size}, daily=${dailyForecasts.size}")
            result
        } catch (e: Exception) {
            Log.e(TAG, "❌ ECCC fetch failed: ${e.message}", e)
            null
        }
    }

    /**
     * One candidate city page and its great-circle distance from the requested point, used only to
     * keep the nearest one.
     */
    private data class EcccCityMeta(val id: String, val distanceKm: Double)

    /**
     * One hourly ECCC entry with every field nullable, because any field may be absent; pop comes
     * from the entry's "lop" value.
     */
    private data class EcccHourlyRow(
        val time: String?,
        val tempC: Double?,
        val condition: String?,
        val pop: Int?,
        val windSpeedKmh: Double?,
        val windDirection: String?,
        val windGustKmh: Double?,
        val humidex: Double?,
        val windChillC: Double?
    )

    /**
     * One named daily ECCC period; isDaytime is true only when its temperature class is "high", so
     * rows with a "low" class or no temperature count as night.
     */
    private data class EcccDailyRow(
        val name: String,
        val isDaytime: Boolean,
        val tempC: Double?,
        val summary: String?,
        val detail: String?,
        val pop: Int?
    )

    /**
     * Current conditions already converted for the widget: Fahrenheit and mph, with tempC kept for
     * the Celsius output.
     */
    private data class ParsedCurrent(
        val tempC: Double?,
        val temperatureF: Int,
        val feelsLikeF: Int?,
        val condition: String,
        val humidity: Int,
        val windMph: Int,
        val windDirection: String,
        val windGustMph: Int?
    )

    /**
     * Builds the bbox as minLon,minLat,maxLon,maxLat; for 45.0, -75.0 it reads
     * -75.75,44.25,-74.25,45.75. At most 10 features are requested, and the nearest of those by
     * haversine distance wins. Returns null when the request fails or no feature has both
     * coordinates and an id.
     */
    private fun resolveEcccCityPage(latitude: Double, longitude: Double): EcccCityMeta? {
        val delta = 0.75
        val bbox = "${longitude - delta},${latitude - delta},${longitude + delta},${latitude + delta}"
        val json = fetchJson("$ECCC_BASE/collections/$COLLECTION/items?bbox=$bbox&limit=10&lang=en&f=json")
            ?: return null
        val features = json.optJSONArray("features") ?: return null

        var best: EcccCityMeta? = null
        for (i in 0 until features.length()) {
            val feature = features.optJSONObject(i) ?: continue
            // GeoJSON stores a point as [longitude, latitude], hence index 0 is read as lon and
            // index 1 as lat.
            val coords = feature.optJSONObject("geometry")?.optJSONArray("coordinates") ?: continue
            if (coords.length() < 2) continue
            val lon = coords.optDouble(0)
            val lat = coords.optDouble(1)
            val distance = haversineKm(latitude, longitude, lat, lon)
            // The feature id is preferred, and properties.identifier is the fallback; features
            // with neither are skipped.
            val id = feature.optString("id").ifBlank {
                feature.optJSONObject("properties")?.optString("identifier").orEmpty()
            }
            if (id.isBlank()) continue
            // A strict less-than keeps the earlier feature when two are equally distant.
            if (best == null || distance < best.distanceKm) {
                best = EcccCityMeta(id, distance)
            }
        }
        return best
    }

    private fun fetchEcccCityPageFeature(cityPageId: String): JSONObject? {
        // URLEncoder produces form encoding, where a space becomes '+'; the id is a URL path
        // segment, so '+' is turned back into %20.
        val encoded = URLEncoder.encode(cityPageId, "UTF-8").replace("+", "%20")
        return fetchJson("$ECCC_BASE/collections/$COLLECTION/items/$encoded?lang=en&f=json")
    }

    /**
     * Performs one GET and parses the body as a JSON object. Any status other than 200, any
     * network or parse exception, or a body that is not a JSON object gives null. The finally
     * block disconnects on every path, including the early return inside the try.
     */
    private fun fetchJson(urlString: String): JSONObject? {
        val conn = FirebasePerfUrlConnection.instrument(URL(urlString).openConnection()) as HttpURLConnection
        return try {
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.setRequestProperty("Accept", "application/geo+json, application/json")
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            if (conn.responseCode != 200) {
                Log.w(TAG, "ECCC HTTP ${conn.responseCode} for $urlString")
                return null
            }
            // The whole body is read into memory before parsing, and JSONObject throws on a
            // top-level array or invalid JSON, which the catch turns into null.
            val body = conn.inputStream.bufferedReader().readText()
            JSONObject(body)
        } catch (e: Exception) {
            Log.w(TAG, "ECCC request failed: ${e.message}")
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Asks Open-Meteo for the coordinates with timezone=auto and reads only the returned
     * "timezone" id; the temperature it also returns is ignored. Uses 8-second timeouts and yields
     * null on a non-200 status, a blank id or any exception.
     */
    private fun fetchOpenMeteoTimeZoneId(latitude: Double, longitude: Double): String? {
        val url =
            "https://api.open-meteo.com/v1/forecast?latitude=$latitude&longitude=$longitude&current=temperature_2m&timezone=auto"
        val conn = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            if (conn.responseCode != 200) return null
            JSONObject(conn.inputStream.bufferedReader().readText()).optString("timezone").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /** Reads a text field that may be plain or wrapped as `{ "en": "..." }` or `{ "value": ... }`. */
    private fun englishText(field: Any?): String? {
        when (field) {
            null -> return null
            is String -> return field.takeIf { it.isNotBlank() }
            is Number -> return field.toString()
            is JSONObject -> {
                // A non-blank string or a number under "en" wins. Otherwise "value" is unwrapped
                // recursively, so {"en": "", "value": {"en": "Sunny"}} gives "Sunny".
                // JSONObject.NULL and arrays match no branch and give null.
                val en = field.opt("en")
                if (en is String) {
                    if (en.isNotBlank()) return en
                } else if (en is Number) {
                    return en.toString()
                }
                field.opt("value")?.let { return englishText(it) }
            }
        }
        return null
    }

    /**
     * Plain numbers pass through, and objects with a non-null "value" are unwrapped recursively.
     * Anything else is read as text and parsed, so "-3.5" or {"en": "12"} become -3.5 and 12.0;
     * text that is not a number gives null.
     */
    private fun enNum(field: Any?): Double? {
        when (field) {
            null -> return null
            is Number -> return field.toDouble()
            is JSONObject -> {
                if (field.has("value") && !field.isNull("value")) {
                    return enNum(field.opt("value"))
                }
            }
        }
        return englishText(field)?.toDoubleOrNull()
    }

    /**
     * Non-blank timestamp strings are kept verbatim; wrapped forms go through englishText.
     */
    private fun ecccTimestamp(field: Any?): String? {
        if (field is String) return field.takeIf { it.isNotBlank() }
        return englishText(field)
    }

    private fun parseCurrentConditions(currentConditions: JSONObject?): ParsedCurrent? {
        if (currentConditions == null) return null
        // Temperature is the one required field: without it there is nothing to show, so the whole
        // current block is treated as missing.
        val tempC = enNum(currentConditions.opt("temperature")) ?: return null
        val temperatureF = kotlin.math.round(celsiusToFahrenheit(tempC)).toInt()
        // Wind chill may sit under windChill.value or be windChill itself, and it is then filtered
        // against the air temperature before use.
        val windChillC = sanitizeEcccWindChillC(
            enNum(currentConditions.optJSONObject("windChill")?.opt("value"))
                ?: enNum(currentConditions.opt("windChill")),
            tempC
        )
        // The "calculated" humidex is preferred over "value".
        val humidexC = enNum(currentConditions.optJSONObject("humidex")?.opt("calculated"))
            ?: enNum(currentConditions.optJSONObject("humidex")?.opt("value"))
        // Missing humidity becomes 0, which is also what feels-like computation receives in that
        // case.
        val humidity = enNum(currentConditions.opt("relativeHumidity"))?.toInt() ?: 0
        val windSpeedKmh = enNum(currentConditions.optJSONObject("wind")?.opt("speed"))
        val windGustKmh = enNum(currentConditions.optJSONObject("wind")?.opt("gust"))
        // Missing wind speed is reported as 0 mph, while a missing gust stays null.
        val windMph = windSpeedKmh?.let { kotlin.math.round(kmhToMph(it)).toInt() } ?: 0
        val windGustMph = windGustKmh?.let { kotlin.math.round(kmhToMph(it)).toInt() }
        // Direction may be nested as direction.value or given directly as direction; an empty
        // string remains when both are absent.
        val rawDir =
            englishText(currentConditions.optJSONObject("wind")?.optJSONObject("direction")?.opt("value"))
                ?: englishText(currentConditions.optJSONObject("wind")?.opt("direction"))
                ?: ""
        val condition = englishText(currentConditions.opt("condition")) ?: "Not Observed"
        // Feels-like is worked out in Celsius inputs here and returned already rounded to
        // Fahrenheit.
        val feelsLikeF = getCanadaFeelsLikeF(
            tempC,
            humidexC,
            windChillC,
            humidity,
            windSpeedKmh
        )
        return ParsedCurrent(
            tempC = tempC,
            temperatureF = temperatureF,
            feelsLikeF = feelsLikeF,
            condition = condition,
            humidity = humidity,
            windMph = windMph,
            windDirection = normalizeWindDirection(rawDir),
            windGustMph = windGustMph
        )
    }

    /**
     * Keeps the feed's order and every object entry, even ones with no time; entries that are not
     * objects are skipped.
     */
    private fun parseHourlyRows(hourlyForecastGroup: JSONObject?): List<EcccHourlyRow> =
        buildList {
            val forecasts = hourlyForecastGroup?.optJSONArray("hourlyForecasts") ?: return@buildList
            for (i in 0 until forecasts.length()) {
                val item = forecasts.optJSONObject(i) ?: continue
                add(
                    EcccHourlyRow(
                        time = ecccTimestamp(item.opt("timestamp")),
                        tempC = enNum(item.opt("temperature")),
                        condition = englishText(item.opt("condition")),
                        pop = enNum(item.optJSONObject("lop")?.opt("value"))?.toInt(),
                        windSpeedKmh = enNum(item.optJSONObject("wind")?.opt("speed")),
                        windDirection = englishText(item.optJSONObject("wind")?.optJSONObject("direction")?.opt("value")),
                        windGustKmh = enNum(item.optJSONObject("wind")?.opt("gust")),
                        humidex = enNum(item.optJSONObject("humidex")?.opt("value")),
                        windChillC = enNum(item.optJSONObject("windChill")?.opt("value"))
                    )
                )
            }
        }

    private fun parseDailyRows(forecastGroup: JSONObject?): List<EcccDailyRow> =
        buildList {
            val forecasts = forecastGroup?.optJSONArray("forecasts") ?: return@buildList
            for (i in 0 until forecasts.length()) {
                val item = forecasts.optJSONObject(i) ?: continue
                val temps = item.optJSONObject("temperatures")?.opt("temperature")
                // ECCC gives either one temperature object or an array of them; only the first
                // array element is read.
                val tempObj = when (temps) {
                    is JSONObject -> temps
                    is JSONArray -> if (temps.length() > 0) temps.optJSONObject(0) else null
                    else -> null
                }
                val tempClass = englishText(tempObj?.opt("class"))
                // Uses the object's "value" when present, otherwise the object itself, so a bare
                // {"en": "5"} still yields 5.0.
                val tempC = enNum(tempObj?.opt("value") ?: tempObj)
                // Precipitation chance is scanned from the joined texts, and the first number
                // before "percent" or "%" wins, e.g. "Chance of showers. 40 percent" gives 40.
                val pop = extractPopFromText(
                    listOfNotNull(
                        englishText(item.opt("textSummary")),
                        englishText(item.opt("cloudPrecip")),
                        englishText(item.optJSONObject("abbreviatedForecast")?.opt("textSummary"))
                    ).joinToString(" ")
                )
                // The abbreviated summary is preferred for the short label, then cloudPrecip; the
                // full text is kept separately as detail.
                val summary =
                    englishText(item.optJSONObject("abbreviatedForecast")?.opt("textSummary"))
                        ?: englishText(item.opt("cloudPrecip"))
                val detail = englishText(item.opt("textSummary"))
                add(
                    EcccDailyRow(
                        name =
                            englishText(item.optJSONObject("period")?.opt("textForecastName"))
                                ?: englishText(item.optJSONObject("period")?.opt("value"))
                                ?: "Forecast",
                        isDaytime = tempClass == "high",
                        tempC = tempC,
                        summary = summary,
                        detail = detail,
                        pop = pop
                    )
                )
            }
        }

    /**
     * Accepts a bare array of events or an object holding "events"; null or any other type gives
     * an empty list.
     */
    private fun parseWarnings(warnings: Any?): List<String> {
        val events = when (warnings) {
            is JSONArray -> warnings
            is JSONObject -> warnings.optJSONArray("events") ?: JSONArray()
            else -> return emptyList()
        }
        return buildList {
            for (i in 0 until events.length()) {
                val item = events.optJSONObject(i) ?: continue
                // Each event's headline is preferred over its title, and events with neither are
                // skipped.
                val raw =
                    englishText(item.opt("headline"))
                        ?: englishText(item.opt("title"))
                        ?: continue
                add(formatEcccHeadlineTitle(raw))
            }
        }
    }

    /**
     * For ["A", "B", "C"] this gives ("A", 2); with no warnings it gives (null, 0).
     */
    private fun parseEcccHazards(warnings: List<String>): Pair<String?, Int> {
        if (warnings.isEmpty()) return null to 0
        return warnings.first() to (warnings.size - 1)
    }

    /**
     * Turns each daily row into a JSON period with startTime, isDaytime, a Fahrenheit temperature,
     * shortForecast and probabilityOfPrecipitation.value, keeping row order. Start times come from
     * matching period names against the issue time in the location zone.
     */
    private fun buildSyntheticDailyPeriods(
        dailyRows: List<EcccDailyRow>,
        lastUpdated: String,
        timeZone: TimeZone
    ): List<JSONObject> {
        val issueTime = parseIsoToDate(lastUpdated) ?: Date()
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        return dailyRows.map { row ->
            val startTime = buildEcccPeriodStartTime(row, issueTime, timeZone)
            // The output zone is the location zone, so the written offset matches the local date
            // that buildDailyForecast and calculateDisplayTemps later derive.
            formatter.timeZone = timeZone
            JSONObject().apply {
                put("startTime", formatter.format(startTime))
                put("isDaytime", row.isDaytime)
                // A missing temperature is stored as 0, which resolveDisplayTemp later treats like
                // a missing value.
                put("temperature", row.tempC?.let { kotlin.math.round(celsiusToFahrenheit(it)).toInt() } ?: 0)
                put("shortForecast", (row.summary ?: row.detail ?: "Forecast").trim())
                put("probabilityOfPrecipitation", JSONObject().put("value", row.pop ?: 0))
            }
        }
    }

    /**
     * Groups the synthetic periods by local calendar date and emits at most MAX_DAILY days in date
     * order. Each day uses its first daytime period as primary, or its first night period when it
     * has no daytime one.
     */
    private fun buildDailyForecast(syntheticPeriods: List<JSONObject>, locationTimeZone: TimeZone): List<ForecastDay> {
        if (syntheticPeriods.isEmpty()) return emptyList()

        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        val dayFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = locationTimeZone }
        val dayNameFormatter = SimpleDateFormat("EEE", Locale.US).apply { timeZone = locationTimeZone }
        val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        // A linked map keeps insertion order, though the keys are sorted below anyway.
        val grouped = linkedMapOf<String, MutableList<JSONObject>>()
        for (period in syntheticPeriods) {
            val startTimeString = period.optString("startTime", "")
            if (startTimeString.isBlank()) continue
            // The parser has no fixed zone; the offset written in each startTime decides the
            // instant, and dayFormatter then maps it to a local date.
            val startTime = runCatching { parser.parse(startTimeString) }.getOrNull() ?: continue
            val dayKey = dayFormatter.format(startTime)
            grouped.getOrPut(dayKey) { mutableListOf() }.add(period)
        }

        val todayKey = dayFormatter.format(Date())
        // yyyy-MM-dd keys sort chronologically as plain strings.
        return grouped.keys
            .sorted()
            .mapNotNull { dayKey ->
                val periods = grouped[dayKey] ?: return@mapNotNull null
                val day = periods.firstOrNull { it.optBoolean("isDaytime", false) }
                val night = periods.firstOrNull { !it.optBoolean("isDaytime", true) }
                val primary = day ?: night ?: return@mapNotNull null
                val isDaytime = primary.optBoolean("isDaytime", true)
                // High comes from the daytime period, or from the night period when the date has
                // only a night; low comes only from a night period on the same date, so a date
                // with only a day period gets a null low.
                val high =
                    day?.optInt("temperature", 0)
                        ?: night?.optInt("temperature", 0)
                        ?: 0
                val low = night?.optInt("temperature")
                val shortForecast = primary.optString("shortForecast", "Forecast").trim()
                val pop =
                    primary.optJSONObject("probabilityOfPrecipitation")?.optInt("value", 0) ?: 0
                val startTime =
                    runCatching {
                        parser.parse(primary.optString("startTime"))
                    }.getOrDefault(Date())

                val dayName =
                    when {
                        // Only the current local date gets Today or Tonight, chosen by the primary
                        // period; a date whose sole period is a night one shows Tonight with that
                        // night's temperature as its high.
                        dayKey == todayKey && isDaytime -> "Today"
                        dayKey == todayKey && !isDaytime -> "Tonight"
                        else -> dayNameFormatter.format(startTime)
                    }

                ForecastDay(
                    date = isoFormatter.format(startTime),
                    dayOfWeek = dayName,
                    high = high,
                    low = low,
                    condition = shortForecast,
                    icon =
                        WidgetWeatherDataFetcher.mapHourlyConditionToAppIcon(shortForecast, isDaytime),
                    precipChance = pop
                )
            }
            .take(MAX_DAILY)
    }

    /**
     * Drops hours that are not after now, keeps the next MAX_HOURLY, and builds each entry with
     * its own day/night flag for the icon. Rows with a missing or unparseable time are dropped.
     */
    private fun buildHourlyForecast(
        hourlyRows: List<EcccHourlyRow>,
        latitude: Double,
        longitude: Double,
        locationTimeZone: TimeZone,
        fallbackTemperatureF: Int,
        fallbackCondition: String
    ): List<HourlyForecast> {
        val now = Date()
        val hourParser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        val localHourFormatter = SimpleDateFormat("ha", Locale.US).apply { timeZone = locationTimeZone }
        val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        return hourlyRows
            .mapNotNull { row ->
                val time = row.time ?: return@mapNotNull null
                val startTime = parseIsoToDate(time) ?: return@mapNotNull null
                // The filter runs before take, so past hours never use up the MAX_HOURLY slots; an
                // hour that starts exactly now is dropped.
                if (!startTime.after(now)) return@mapNotNull null
                row to startTime
            }
            .take(MAX_HOURLY)
            .map { (row, startTime) ->
                val isDaytime =
                    SolarCalculator.isDaytime(latitude, longitude, startTime, locationTimeZone)
                val temperatureF = row.tempC?.let { kotlin.math.round(celsiusToFahrenheit(it)).toInt() }
                    ?: fallbackTemperatureF
                // A blank or missing condition falls back to the current resolved condition.
                val condition = row.condition?.trim()?.takeIf { it.isNotBlank() } ?: fallbackCondition
                hourParser.timeZone = TimeZone.getTimeZone("UTC")
                HourlyForecast(
                    time = isoFormatter.format(startTime),
                    hourLabel = localHourFormatter.format(startTime).lowercase(Locale.US),
                    temperature = temperatureF,
                    condition = condition,
                    icon =
                        WidgetWeatherDataFetcher.mapHourlyConditionToAppIcon(condition, isDaytime),
                    precipChance = row.pop ?: 0,
                    windSpeed =
                        row.windSpeedKmh?.let { kotlin.math.round(kmhToMph(it)).toInt() } ?: 0,
                    windDirection = normalizeWindDirection(row.windDirection ?: "")
                )
            }
    }

    /**
     * Returns high, low and a triple of high label, low label and evening-mode flag. Empty input
     * gives zeros with High and Low labels.
     */
    private fun calculateDisplayTemps(
        dailyPeriods: List<JSONObject>,
        locationTimeZone: TimeZone
    ): Triple<Int, Int, Triple<String, String, Boolean>> {
        if (dailyPeriods.isEmpty()) {
            return Triple(0, 0, Triple("High", "Low", false))
        }

        val now = Date()
        val dayFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = locationTimeZone }
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        val todayKey = dayFormatter.format(now)
        // Tomorrow is found by adding a calendar day in the location zone, so a date that is 23 or
        // 25 hours long still lands on the next local date.
        val calendar = Calendar.getInstance(locationTimeZone).apply { time = now }
        calendar.add(Calendar.DATE, 1)
        val tomorrowKey = dayFormatter.format(calendar.time)

        // Periods with a blank or unparseable startTime are grouped under the key "", which never
        // matches today or tomorrow.
        val grouped = dailyPeriods.groupBy { period ->
            val startString = period.optString("startTime", "")
            if (startString.isBlank()) return@groupBy ""
            val startTime = runCatching { parser.parse(startString) }.getOrNull() ?: return@groupBy ""
            dayFormatter.format(startTime)
        }

        val todayPeriods = grouped[todayKey] ?: emptyList()
        val tomorrowPeriods = grouped[tomorrowKey] ?: emptyList()

        val todayHigh = todayPeriods.firstOrNull { it.optBoolean("isDaytime", false) }
        var todayLow = todayPeriods.firstOrNull { !it.optBoolean("isDaytime", true) }
        // When today has no night period, tomorrow's first night period supplies the low.
        if (todayLow == null) {
            todayLow = tomorrowPeriods.firstOrNull { !it.optBoolean("isDaytime", true) }
        }
        val tomorrowHigh = tomorrowPeriods.firstOrNull { it.optBoolean("isDaytime", false) }

        val highCandidate = todayHigh?.optInt("temperature")
        val lowCandidate = todayLow?.optInt("temperature")
        val tomorrowHighCandidate = tomorrowHigh?.optInt("temperature")

        // With no daytime period today, evening mode shows tomorrow's high labelled Tomorrow
        // beside tonight's low. For a Tonight period at -5 and tomorrow's day period at 3 this
        // yields (3, -5, ("Tomorrow", "Tonight", true)).
        if (todayHigh == null) {
            return Triple(
                resolveDisplayTemp(tomorrowHighCandidate, lowCandidate),
                resolveDisplayTemp(lowCandidate, tomorrowHighCandidate),
                Triple("Tomorrow", "Tonight", true)
            )
        }

        return Triple(
            resolveDisplayTemp(highCandidate, lowCandidate),
            resolveDisplayTemp(lowCandidate, highCandidate),
            Triple("High", "Tonight", false)
        )
    }

    /**
     * A value of 0 counts as missing, because the synthetic periods store absent temperatures as
     * 0. For example (0, -4) gives -4, (0, null) gives 0 and (null, null) gives 0.
     */
    private fun resolveDisplayTemp(primary: Int?, fallback: Int?): Int {
        if (primary != null && primary != 0) return primary
        if (fallback != null && fallback != 0) return fallback
        return primary ?: fallback ?: 0
    }

    /**
     * Maps a period name to a start instant relative to the issue time in the given zone.
     * "Tonight" gives 18:00 on the issue date, or the issue time itself when that is already 18:00
     * or later. A weekday name gives noon for day rows, or 18:00 for night rows, on the next
     * occurrence of that weekday on or after the issue date. Other names take noon or 18:00 on the
     * issue date, moved to the next date once that time has passed.
     */
    private fun buildEcccPeriodStartTime(row: EcccDailyRow, issueTime: Date, timeZone: TimeZone): Date {
        val calendar = Calendar.getInstance(timeZone).apply { time = issueTime }
        val lower = row.name.lowercase(Locale.US)

        when {
            lower.contains("tonight") -> {
                val hour = calendar.get(Calendar.HOUR_OF_DAY)
                if (hour >= 18) return calendar.time
                calendar.set(Calendar.HOUR_OF_DAY, 18)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                return calendar.time
            }
            else -> {
                val weekdays = listOf(
                    "sunday",
                    "monday",
                    "tuesday",
                    "wednesday",
                    "thursday",
                    "friday",
                    "saturday"
                )
                // The first weekday contained in the name wins, so "Saturday night" matches
                // "saturday".
                val targetWeekday = weekdays.indexOfFirst { lower.contains(it) }
                if (targetWeekday >= 0) {
                    calendar.set(Calendar.HOUR_OF_DAY, if (row.isDaytime) 12 else 18)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)

                    val currentWeekday = calendar.get(Calendar.DAY_OF_WEEK)
                    // DAY_OF_WEEK is 1-based starting at Sunday, the list index is 0-based
                    var deltaDays = (targetWeekday + Calendar.SUNDAY) - currentWeekday
                    if (deltaDays < 0) deltaDays += 7
                    calendar.add(Calendar.DATE, deltaDays)
                    // When the weekday is the issue date itself and its noon or 18:00 has already
                    // passed, the period stays on that date instead of moving a week ahead.
                    if (calendar.time.before(issueTime)) {
                        if (deltaDays == 0) {
                            if (!row.isDaytime && calendar.get(Calendar.HOUR_OF_DAY) < 18) {
                                calendar.set(Calendar.HOUR_OF_DAY, 18)
                            }
                            return calendar.time
                        }
                        calendar.add(Calendar.DATE, 7)
                    }
                    return calendar.time
                }
            }
        }

        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Names without a weekday or "tonight": night rows take 18:00 and day rows take noon, each
        // moved forward one date when that time is already before the issue time.
        if (!row.isDaytime) {
            calendar.set(Calendar.HOUR_OF_DAY, 18)
            if (calendar.time.before(issueTime)) {
                calendar.add(Calendar.DATE, 1)
            }
            return calendar.time
        }
        calendar.set(Calendar.HOUR_OF_DAY, 12)
        if (calendar.time.before(issueTime)) {
            calendar.add(Calendar.DATE, 1)
        }
        return calendar.time
    }

    /**
     * Keeps a wind chill only when it is plausible for the air temperature. The air must be 10°C
     * or colder, a negative chill needs a non-positive temperature, an exact 0 is refused above
     * 5°C, and the chill may not exceed the air temperature. For example (-8, -2) is kept and (-1,
     * 3) is dropped.
     */
    private fun sanitizeEcccWindChillC(windChillC: Double?, tempC: Double?): Double? {
        if (windChillC == null || tempC == null) return null
        if (tempC > 10) return null
        if (windChillC < 0 && tempC > 0) return null
        if (windChillC == 0.0 && tempC > 5) return null
        if (windChillC > tempC) return null
        return windChillC
    }

    /**
     * A humidex must be present, may not be exactly 0 above 5°C, and may not fall more than 0.5°C
     * below the air temperature. For example 29 with 25 is valid, while 20 with 25 is not.
     */
    private fun isValidEcccHumidexC(humidexC: Double?, tempC: Double?): Boolean {
        if (humidexC == null) return false
        if (humidexC == 0.0 && tempC != null && tempC > 5) return false
        return !(tempC != null && humidexC < tempC - 0.5)
    }

    /**
     * Tries a valid humidex first, then a plausible wind chill, then WidgetFeelsLike with the
     * Fahrenheit temperature, humidity and mph wind. The first one found is rounded to whole
     * Fahrenheit, and null comes back when none apply or the temperature is missing.
     */
    private fun getCanadaFeelsLikeF(
        tempC: Double?,
        humidexC: Double?,
        windChillC: Double?,
        humidity: Int,
        windKmh: Double?
    ): Int? {
        if (isValidEcccHumidexC(humidexC, tempC) && humidexC != null) {
            return kotlin.math.round(celsiusToFahrenheit(humidexC)).toInt()
        }
        sanitizeEcccWindChillC(windChillC, tempC)?.let { wc ->
            return kotlin.math.round(celsiusToFahrenheit(wc)).toInt()
        }
        tempC?.let { tc ->
            val tF = celsiusToFahrenheit(tc)
            WidgetFeelsLike.computeFeelsLikeF(
                tempF = tF,
                humidity = humidity.toDouble(),
                windMph = windKmh?.let { kmhToMph(it) }
            )?.let { return kotlin.math.round(it).toInt() }
        }
        return null
    }

    /**
     * Splits around hyphens with any spacing, title-cases each word and rejoins with " - ".
     * "YELLOW WARNING  -  rainfall" becomes "Yellow Warning - Rainfall".
     */
    private fun formatEcccHeadlineTitle(headline: String): String {
        val trimmed = headline.trim()
        if (trimmed.isEmpty()) return "Weather Alert"
        return trimmed
            .split(Regex("\\s*-\\s*"))
            .joinToString(" - ") { segment ->
                segment.trim().split(Regex("\\s+")).joinToString(" ") { word ->
                    word
                        .lowercase(Locale.US)
                        .replaceFirstChar { it.titlecase(Locale.US) }
                }
            }
    }

    private fun extractPopFromText(text: String): Int? {
        if (text.isBlank()) return null
        // Matches the first digits followed by optional spaces and "percent" or "%",
        // case-insensitively, so "30%" gives 30. No match, or digits too long for an Int, gives
        // null.
        val match = Regex("(\\d+)\\s*(?:percent|%)", RegexOption.IGNORE_CASE).find(text)
        return match?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Short all-uppercase values such as "NW" or "" pass unchanged. The eight spelled-out points
     * map to abbreviations, and anything else is uppercased, so "nnw" becomes "NNW".
     */
    private fun normalizeWindDirection(value: String): String {
        val trimmed = value.trim()
        if (trimmed.length <= 3 && trimmed == trimmed.uppercase(Locale.US)) return trimmed
        return when (trimmed.lowercase(Locale.US)) {
            "north" -> "N"
            "northeast" -> "NE"
            "east" -> "E"
            "southeast" -> "SE"
            "south" -> "S"
            "southwest" -> "SW"
            "west" -> "W"
            "northwest" -> "NW"
            else -> trimmed.uppercase(Locale.US)
        }
    }

    /**
     * Tries a numeric offset, then a literal Z read as UTC, then no zone read as UTC, and the
     * first pattern that parses wins. DateFormat.parse(String) ignores trailing text, so
     * "2000-01-01T00:00:00.000Z" fails the first two patterns on the '.' and is read by the third
     * as UTC. Fresh formatters are made on each call.
     */
    private fun parseIsoToDate(value: String): Date? {
        val formats = listOf(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            },
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        )
        for (format in formats) {
            try {
                return format.parse(value)
            } catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * Great-circle distance on a sphere of radius 6371 km; one degree of latitude apart gives
     * about 111.2 km.
     */
    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusKm = 6371.0
        fun rad(deg: Double) = deg * Math.PI / 180.0
        val dLat = rad(lat2 - lat1)
        val dLon = rad(lon2 - lon1)
        val a =
            sin(dLat / 2).let { it * it } +
                cos(rad(lat1)) * cos(rad(lat2)) * sin(dLon / 2).let { it * it }
        return earthRadiusKm * 2 * asin(sqrt(a))
    }

    /**
     * 0°C gives 32°F, and -40°C gives -40°F.
     */
    private fun celsiusToFahrenheit(celsius: Double): Double = celsius * 9.0 / 5.0 + 32.0

    /**
     * 100 km/h gives 62.1371 mph, which callers round to 62.
     */
    private fun kmhToMph(kmh: Double): Double = kmh * 0.621371
}
