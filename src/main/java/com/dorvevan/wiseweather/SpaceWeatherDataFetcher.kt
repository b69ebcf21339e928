/*
 * Gathers a snapshot of space-weather readings for a widget by calling NOAA Space Weather
 * Prediction Center feeds over HTTP and merging them into one SpaceWeatherWidgetData. The suspend
 * entry point runs on the IO dispatcher and takes four steps in order: it reads the current Kp
 * index, then solar wind (combining a magnetometer feed and a plasma feed), then the three-day Kp
 * forecast or a recent cached copy, then the subscription status. Each network helper opens its
 * own HttpURLConnection, turns its own failures into defaults, empty lists or null, and
 * disconnects in a finally block. The forecast arrives as plain text and is parsed line by line
 * into a flat list of values plus a start date. The only state reused between calls is a
 * previously stored widget record, read back through WidgetDataModule.
 */
package com.dorvevan.wiseweather

import android.content.Context
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object SpaceWeatherDataFetcher {

    /**
     * Log tag for every message in this object; it is also passed to the subscription reader.
     */
    private const val TAG = "SpaceWeatherFetcher"

    /**
     * Sent as the User-Agent header on all four HTTP requests made here.
     */
    private const val USER_AGENT = "EverythingWx Android Widget/1.0"

    /**
     * Returns null only when an exception escapes the steps below, for example from cache parsing,
     * reading the subscription or building the result. The network helpers catch their own errors,
     * so a dead feed produces zero, null or empty values inside a non-null result rather than a
     * null overall. Setting forceRefreshForecast skips the cache lookup and always downloads the
     * forecast.
     */
    suspend fun fetchSpaceWeatherData(context: Context, forceRefreshForecast: Boolean = false): SpaceWeatherWidgetData? = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "🌐 Fetching space weather data from NOAA APIs")

            // 1. Fetch KP index
            val kpIndexData = fetchKPIndex()

            // 2. Fetch solar wind data
            val solarWindData = fetchSolarWind()

            // 3. Fetch KP forecast (with smart caching)
            val (kpForecast, kpForecastStartDate) = if (forceRefreshForecast) {
                Log.d(TAG, "🔄 Force refresh - fetching fresh forecast data")
                // A null from fetchKPForecast (an HTTP error or an exception) becomes a pair of
                // nulls, so the destructuring still works. A missing forecast section yields an
                // empty list instead, not null.
                fetchKPForecast() ?: Pair(null, null)
            } else {
                // Try to reuse cached forecast data if it's recent
                val cachedDictionary = WidgetDataModule.getWidgetData(context, "space_weather_data")

                // Every cache-miss path below falls back to the same fresh download, so the shape
                // of the result does not depend on which branch ran.
                if (cachedDictionary == null) {
                    Log.d(TAG, "🔄 No cached data, fetching fresh forecast")
                    fetchKPForecast() ?: Pair(null, null)
                } else {
                    // The stored record is reused only for its forecast list and start date; the
                    // current Kp and solar wind values were already fetched fresh above.
                    val cachedData = SpaceWeatherDataParser.parseSpaceWeatherData(cachedDictionary)

                    if (cachedData == null || cachedData.kpForecast.isNullOrEmpty()) {
                        Log.d(TAG, "🔄 No cached forecast data, fetching fresh")
                        fetchKPForecast() ?: Pair(null, null)
                    } else {
                        // Check if cached data is recent
                        val cacheAge = try {
                            // This must match the format used for lastUpdate further down, because
                            // a record built by this method carries its timestamp in that format.
                            // If the two differ, every parse fails and the forecast is refetched
                            // on each call.
                            val dateFormatter = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                                timeZone = TimeZone.getTimeZone("UTC")
                            }
                            // The age is in whole minutes, truncated by integer division: a record
                            // written 12 minutes 50 seconds ago gives 770000 ms / 60000 = 12. A
                            // null parse result throws on .time and lands in the catch, the same
                            // as a malformed string.
                            val cacheDate = dateFormatter.parse(cachedData.lastUpdate)
                            (Date().time - cacheDate.time) / (60 * 1000)
                        } catch (e: Exception) {
                            null // Treat parse failure as unknown age
                        }

                        // The comparison is strict: ages 0 to 29 reuse the cache, and 30 or more
                        // trigger a refetch. A timestamp in the future gives a negative age, which
                        // also counts as fresh.
                        if (cacheAge != null && cacheAge < 30) {
                            // Reuse recent cached forecast data (< 30 minutes old)
                            Log.d(TAG, "✅ Using cached forecast data (${cacheAge}min old)")
                            Pair(cachedData.kpForecast, cachedData.kpForecastStartDate)
                        } else {
                            // Only fetch if cache is stale or unparseable
                            if (cacheAge != null) {
                                Log.d(TAG, "🔄 Fetching fresh forecast data (cache is ${cacheAge}min old)")
                            } else {
                                Log.d(TAG, "🔄 Could not parse cache timestamp, fetching fresh forecast data")
                            }
                            fetchKPForecast() ?: Pair(null, null)
                        }
                    }
                }
            }

            // 4. Load subscription status
            val subscriptionStatus = readSubscriptionStatus(context)
            Log.d(TAG, "📱 Subscription status: isPro=${subscriptionStatus.isPro}")

            // Combine all data
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // The timestamp is taken after all fetches finish, so it marks when the record was
            // assembled, not the age of any single reading. Later calls compare against this value
            // to decide whether the cached forecast is still fresh.
            val currentTimestamp = dateFormatter.format(Date())

            // Kp fields fall back to 0.0 and "0" when fetching fails, so a zero Kp here can mean
            // either a real reading or a failed fetch. Solar wind fields are null when
            // unavailable.
            val widgetData = SpaceWeatherWidgetData(
                lastUpdate = currentTimestamp,
                subscription = subscriptionStatus,
                kpIndex = kpIndexData.kpIndex,
                kpString = kpIndexData.kpString,
                solarWindSpeed = solarWindData.speed,
                bzValue = solarWindData.bz,
                density = solarWindData.density,
                kpForecast = kpForecast,
                kpForecastStartDate = kpForecastStartDate
            )

            Log.d(TAG, "✅ Successfully fetched space weather data: " +
                    "KP=${widgetData.kpIndex}, " +
                    "Speed=${widgetData.solarWindSpeed}, " +
                    "Bz=${widgetData.bzValue}, " +
                    "Forecast periods=${kpForecast?.size ?: 0}")

            widgetData
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error fetching space weather data: ${e.message}", e)
            null
        }
    }

    /**
     * kpString is the raw feed token in the array-format path and kpFloat.toString() in the
     * object-format path, so an object value of 3 becomes "3.0".
     */
    data class KPIndexData(val kpIndex: Double, val kpString: String)

    /**
     * Reads the planetary K-index feed and looks only at its final element. That element may be an
     * object with a Kp or kp field, or an array with the value at index 1. A non-200 status, an
     * exception, an empty array or an unusable final element all return (0.0, "0").
     */
    private fun fetchKPIndex(): KPIndexData {
        val url = URL("https://services.swpc.noaa.gov/products/noaa-planetary-k-index.json")
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            // Reading responseCode sends the request; the body is read only when the status is
            // 200.
            if (connection.responseCode != 200) {
                Log.w(TAG, "KP index API returned code ${connection.responseCode}")
                return KPIndexData(0.0, "0")
            }

            val response = connection.inputStream.bufferedReader().readText()
            val jsonArray = JSONArray(response)

            // Get the last entry
            if (jsonArray.length() >= 1) {
                val lastIndex = jsonArray.length() - 1
                // Only the final entry is examined; earlier entries are ignored even when the
                // final one is unusable.
                val element = jsonArray.get(lastIndex)

                // Try object format first
                if (element is JSONObject) {
                    // The capitalised key is checked first. If both keys are missing or null the
                    // result is NaN, which skips the return below and falls through to the
                    // default.
                    val kpFloat = if (element.has("Kp") && !element.isNull("Kp")) {
                        element.optDouble("Kp", Double.NaN)
                    } else if (element.has("kp") && !element.isNull("kp")) {
                        element.optDouble("kp", Double.NaN)
                    } else {
                        Double.NaN
                    }

                    if (!kpFloat.isNaN()) {
                        val kpString = kpFloat.toString()
                        Log.d(TAG, "✅ KP Index: $kpFloat")
                        return KPIndexData(kpFloat, kpString)
                    }
                } else if (element is JSONArray) {
                    // Array format: KP value at index 1
                    if (element.length() >= 2) {
                        // For an array row like [time, "2.33", ...] this gives "2.33" and 2.33. A
                        // non-numeric token keeps its raw text, but the number becomes 0.0.
                        val kpString = element.optString(1, "0")
                        val kpFloat = kpString.toDoubleOrNull() ?: 0.0
                        Log.d(TAG, "✅ KP Index: $kpFloat")
                        return KPIndexData(kpFloat, kpString)
                    }
                }
            }

            return KPIndexData(0.0, "0")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error fetching KP index: ${e.message}", e)
            return KPIndexData(0.0, "0")
        } finally {
            // This runs on every exit, including the early returns and the catch.
            connection.disconnect()
        }
    }

    /**
     * Every field is nullable so that a missing feed or field shows as absent rather than as zero.
     */
    data class SolarWindData(val speed: Int?, val bz: Double?, val density: Double?)

    /**
     * Combines two independent feeds: Bz comes from the magnetometer list, and speed and density
     * come from the plasma list. Both helpers return an empty list on failure, so one feed can
     * fail while the other still fills its fields.
     */
    private fun fetchSolarWind(): SolarWindData {
        return try {
            // Fetch magnetic field data (for Bz)
            val mags = fetchRtswMagData()

            // Fetch wind data (for speed and density)
            val winds = fetchRtswWindData()

            // Take the first readings (already filtered for active=true)
            val mag = mags.firstOrNull()
            // firstOrNull takes whichever active entry the feed lists first. An empty list yields
            // null, and every field drawn from that feed becomes null.
            val wind = winds.firstOrNull()

            // Extract values
            val bz = mag?.optDouble("bz_gsm")?.takeIf { !it.isNaN() }
            // optDouble returns NaN for a missing or non-numeric key, and takeIf turns that NaN
            // into null.
            val density = wind?.optDouble("proton_density")?.takeIf { !it.isNaN() }
            // toInt truncates toward zero, so 451.9 becomes 451.
            val speed = wind?.optDouble("proton_speed")?.takeIf { !it.isNaN() }?.toInt()

            Log.d(TAG, "📊 Parsed Bz: ${bz ?: "nil"} (source: ${mag?.optString("source") ?: "unknown"})")
            Log.d(TAG, "📊 Parsed Density: ${density ?: "nil"}, Speed: ${speed ?: "nil"} (source: ${wind?.optString("source") ?: "unknown"})")
            Log.d(TAG, "✅ Solar Wind - Speed: ${speed ?: "nil"}, Density: ${density ?: "nil"}, Bz: ${bz ?: "nil"}")

            SolarWindData(speed, bz, density)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error fetching solar wind: ${e.message}", e)
            SolarWindData(null, null, null)
        }
    }

    /**
     * Downloads the one-minute magnetometer feed and keeps only object entries whose active flag
     * is true; entries without the flag count as inactive. The throw on a non-200 status is caught
     * by this method's own catch, so callers get an empty list for HTTP errors and parse failures
     * alike, never an exception.
     */
    private fun fetchRtswMagData(): List<JSONObject> {
        val url = URL("https://services.swpc.noaa.gov/json/rtsw/rtsw_mag_1m.json")
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            if (connection.responseCode != 200) {
                throw Exception("RTSW mag API returned code ${connection.responseCode}")
            }

            val response = connection.inputStream.bufferedReader().readText()
            val jsonArray = JSONArray(response)

            // Filter for active readings only
            val activeReadings = mutableListOf<JSONObject>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i)
                if (obj != null && obj.optBoolean("active", false)) {
                    activeReadings.add(obj)
                }
            }
            return activeReadings
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error fetching RTSW mag data: ${e.message}", e)
            return emptyList()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Works the same way as fetchRtswMagData, but for the one-minute plasma feed. It returns an
     * empty list on any failure, including a non-200 status.
     */
    private fun fetchRtswWindData(): List<JSONObject> {
        val url = URL("https://services.swpc.noaa.gov/json/rtsw/rtsw_wind_1m.json")
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            if (connection.responseCode != 200) {
                throw Exception("RTSW wind API returned code ${connection.responseCode}")
            }

            val response = connection.inputStream.bufferedReader().readText()
            val jsonArray = JSONArray(response)

            // Filter for active readings only
            val activeReadings = mutableListOf<JSONObject>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i)
                if (obj != null && obj.optBoolean("active", false)) {
                    activeReadings.add(obj)
                }
            }
            return activeReadings
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error fetching RTSW wind data: ${e.message}", e)
            return emptyList()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns null on a non-200 status or on any exception, including one thrown while parsing.
     * Otherwise it returns the parser's result, which can still be an empty list with a null date
     * when the section marker is not found.
     */
    private fun fetchKPForecast(): Pair<List<Double>, String?>? {
        val url = URL("https://services.swpc.noaa.gov/text/3-day-geomag-forecast.txt")
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            if (connection.responseCode != 200) {
                Log.w(TAG, "KP forecast API returned code ${connection.responseCode}")
                return null
            }

            val response = connection.inputStream.bufferedReader().readText()
            return parseKPForecastText(response)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error fetching KP forecast: ${e.message}", e)
            return null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Finds the line containing the section marker and treats the next line as the header holding
     * the column dates. It then reads up to eight lines after the header as period rows, each with
     * one value per day in three columns. The result lists all day-one values first, then day two,
     * then day three; when all 24 tokens parse, the value for row i of day d sits at index
     * (d-1)*8+i.
     */
    private fun parseKPForecastText(text: String): Pair<List<Double>, String?> {
        // Splitting on \n alone leaves any trailing \r in place; the trim calls below remove it
        // before the header and rows are used.
        val lines = text.split("\n")
        Log.d(TAG, "📄 Parsing forecast text (${lines.size} lines)")

        // Find the "NOAA Kp index forecast" section
        var kpSectionStart = -1
        for ((index, line) in lines.withIndex()) {
            if (line.contains("NOAA Kp index forecast")) {
                kpSectionStart = index + 1
                Log.d(TAG, "✅ Found KP forecast section at line $index, data starts at $kpSectionStart")
                break
            }
        }

        // This also rejects a marker on the final line, since no header line would follow it.
        if (kpSectionStart < 0 || kpSectionStart >= lines.size) {
            Log.w(TAG, "⚠️ Could not find KP forecast section")
            return Pair(emptyList(), null)
        }

        // Extract the start date from the header line
        var kpForecastStartDate: String? = null
        val headerLine = lines[kpSectionStart].trim()
        // Matches a three-letter month followed by a one- or two-digit day. Only the first match
        // in the header is used, as the start date.
        val dateRegex = Regex("([A-Za-z]{3}\\s+\\d{1,2})")
        val dateMatches = dateRegex.findAll(headerLine).toList()

        if (dateMatches.isNotEmpty()) {
            // Parse the first date, assuming the current UTC year, or the next one for a January date read in December
            val utcNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val headerMonth = dateMatches[0].groupValues[1].take(3)
            // The header carries no year, so the current UTC year is assumed. When the UTC month
            // is December and the first header month is Jan, the year goes up by one, so the start
            // date lands in the coming year rather than eleven months back.
            val currentYear = utcNow.get(Calendar.YEAR) +
                if (utcNow.get(Calendar.MONTH) == Calendar.DECEMBER && headerMonth.equals("Jan", ignoreCase = true)) 1 else 0
            val firstDateStr = "${dateMatches[0].groupValues[1]} $currentYear"

            val inputFormatter = SimpleDateFormat("MMM d yyyy", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val outputFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

            // SimpleDateFormat.parse throws ParseException on text it cannot read. That exception
            // propagates to the catch in fetchKPForecast, which makes the whole forecast null.
            val parsedDate = inputFormatter.parse(firstDateStr)
            if (parsedDate != null) {
                kpForecastStartDate = outputFormatter.format(parsedDate)
            }
        }

        // Parse up to 8 period lines, each holding one KP value per day (day1, day2, day3)
        val day1Values = mutableListOf<Double>()
        val day2Values = mutableListOf<Double>()
        val day3Values = mutableListOf<Double>()

        // Data rows start one line below the header. Blank rows and rows without UT still use up
        // one of the eight slots, so they shorten the forecast instead of letting later lines in.
        for (lineIndex in 0 until 8) {
            val targetIndex = kpSectionStart + 1 + lineIndex
            if (targetIndex >= lines.size) {
                Log.w(TAG, "⚠️ Line $targetIndex out of bounds (total ${lines.size} lines)")
                break
            }

            val line = lines[targetIndex].trim()
            Log.d(TAG, "📝 Line $lineIndex (index $targetIndex): '$line'")

            if (line.isEmpty()) {
                Log.d(TAG, "  ⏩ Skipping empty line")
                continue
            }
            if (!line.contains("UT")) {
                Log.d(TAG, "  ⏩ Skipping line without 'UT'")
                continue
            }

            // A row such as "00-03UT 2.00 3.00 4.00" gives four tokens, adding 2.0 to day one, 3.0
            // to day two and 4.0 to day three.
            val parts = line.split("\\s+".toRegex()).filter { it.isNotEmpty() }
            Log.d(TAG, "  Parts (${parts.size}): $parts")

            // parts[0] is the time period, parts[1-3] are the 3 day KP values
            if (parts.size > 1) {
                // A token that does not parse as a number is dropped only from its own day list,
                // so the three lists can end up with different lengths.
                parts[1].toDoubleOrNull()?.let { day1Values.add(it) }
            }
            if (parts.size > 2) {
                parts[2].toDoubleOrNull()?.let { day2Values.add(it) }
            }
            if (parts.size > 3) {
                parts[3].toDoubleOrNull()?.let { day3Values.add(it) }
            }
        }

        // Concatenate all days into a single array
        val kpForecast = mutableListOf<Double>()
        kpForecast.addAll(day1Values)
        kpForecast.addAll(day2Values)
        kpForecast.addAll(day3Values)

        Log.d(TAG, "✅ Parsed KP forecast (3 days, ${kpForecast.size} periods)")
        Log.d(TAG, "📊 Start date: $kpForecastStartDate")
        Log.d(TAG, "📊 Day1: $day1Values")
        Log.d(TAG, "📊 Day2: $day2Values")
        Log.d(TAG, "📊 Day3: $day3Values")

        return Pair(kpForecast, kpForecastStartDate)
    }

    /**
     * Delegates entirely to WidgetSubscriptionReader.readLatest, passing along this object's log
     * tag.
     */
    private fun readSubscriptionStatus(context: Context): SubscriptionStatus {
        return WidgetSubscriptionReader.readLatest(context, TAG, null, true)
    }
}
