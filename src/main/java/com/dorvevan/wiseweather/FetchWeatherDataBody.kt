/*
 * Builds one widget weather snapshot for a location on the IO dispatcher, or returns null if any
 * step throws. Locations detected as Canadian go entirely to the ECCC fetcher. For all others it
 * reads the saved preferences once and gathers current conditions from the primary provider or
 * Open-Meteo, optionally overlaid with a MADIS station. It then fetches the forecast, hourly
 * periods and alerts, derives the display temperatures and labels, and assembles a
 * WidgetWeatherData stamped with the current UTC time.
 */
package com.dorvevan.wiseweather

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "WidgetWeatherFetcher"

internal suspend fun fetchWeatherData(
	locationName: String,
	latitude: Double,
	longitude: Double,
	context: Context
): WidgetWeatherData? = withContext(Dispatchers.IO) {
	// Any exception from a fetch or parse below is caught, logged and turned into null, so a
	// caller gets either a full snapshot or nothing.
	try {
		Log.d(TAG, "🌐 Fetching weather data for $locationName ($latitude, $longitude)")

		// Canadian locations use ECCC city page data instead of NWS.
		if (WidgetCanadaLocation.isCanadaLocation(null, latitude, longitude)) {
			Log.d(TAG, "🇨🇦 Canada location detected — using ECCC city page data")
			// The ECCC result is returned unchanged, and none of the preference, MADIS, forecast
			// or alert steps below run for these locations.
			return@withContext WidgetEcccDataFetcher.fetchWeatherData(context, latitude, longitude, locationName)
		}

		val prefs = WidgetAppPrefsLoader.load(context)

		// With Open-Meteo not preferred, a null from the primary fetcher triggers one Open-Meteo
		// request; a thrown exception skips that fallback and lands in the outer catch.
		val currentConditions = if (prefs.prefersOpenMeteo()) {
			Log.d(TAG, "🌐 Current conditions provider: Open-Meteo (per app setting)")
			WidgetWeatherDataFetcher.fetchCurrentConditionsOpenMeteo(latitude, longitude)
		} else {
			WidgetWeatherDataFetcher.fetchCurrentConditions(latitude, longitude)
				?: run {
					Log.w(TAG, "Falling back to Open-Meteo current conditions for $locationName")
					WidgetWeatherDataFetcher.fetchCurrentConditionsOpenMeteo(latitude, longitude)
				}
		}

		// Overlay MADIS station observations; skipped when Open-Meteo is preferred.
		val current = if (prefs.prefersOpenMeteo()) {
			currentConditions
		} else {
			val madisConfig = WidgetMadisService.loadConfig(context)
			// Without a loaded, configured MADIS config, the unmodified conditions are used.
			if (madisConfig != null && madisConfig.isConfigured) {
				val pins = WidgetMadisService.loadPins(context)
				val defaultSource = WidgetMadisService.loadDefaultSource(context)
				val blocked = WidgetMadisService.loadBlockedStationIds(context)
				val pin = WidgetMadisService.findPinForLocation(pins, latitude, longitude)
				// A pinned station takes precedence; if fetching it returns null, the nearest
				// default station is searched instead, with the pinned id also passed as a
				// one-element set.
				val station = if (pin != null) {
					Log.d(TAG, "📍 [MADIS] Using pinned station ${pin.stationId} for widget location")
					WidgetMadisService.fetchStation(pin.stationId, madisConfig)
						?: WidgetMadisService.fetchNearestDefault(latitude, longitude, madisConfig, defaultSource, blocked, setOf(pin.stationId))
				} else {
					WidgetMadisService.fetchNearestDefault(latitude, longitude, madisConfig, defaultSource, blocked)
				}
				if (station != null) {
					Log.d(TAG, "📊 [MADIS] Applying station ${station.stationId} → ${station.tempF}°F")
					WidgetMadisService.applyStation(currentConditions, station)
				} else {
					currentConditions
				}
			} else {
				currentConditions
			}
		}

		// Days, the daytime flag, raw periods and the time zone all come from this single retrying
		// call, so the display temperatures and the current icon below share one forecast source.
		val forecastResult = WidgetWeatherDataFetcher.fetchForecastDataWithPeriodsRetry(
			latitude,
			longitude
		)
		val days = forecastResult.days
		val isDaytime = forecastResult.isDaytime
		val rawPeriods = forecastResult.rawPeriods
		val forecastTimeZoneId = forecastResult.forecastTimeZoneId
		val hourly = WidgetWeatherDataFetcher.fetchHourlyForecast(latitude, longitude)

		Log.d(TAG, "📊 Fetched ${hourly.size} hourly forecast periods")

		// Fetch alerts
		val (hazard, additionalCount) = WidgetWeatherDataFetcher.fetchAlerts(latitude, longitude)

		Log.d(TAG, "⚠️ Alerts: hazard=$hazard, additional=$additionalCount")

		// Labeled display temps from raw periods when available, otherwise High/Low from the daily forecast
		val (displayHigh, displayLow, labels) = if (rawPeriods.isNotEmpty()) {
			WidgetWeatherDataFetcher.calculateDisplayTempsWithLabels(rawPeriods, forecastTimeZoneId)
		} else {
			// The third value from the daily calculation becomes the evening flag of the fixed
			// labels.
			val (high, low, isEvening) = WidgetWeatherDataFetcher.calculateDisplayTemps(days, isDaytime)
			Triple(high, low, WidgetWeatherDataFetcher.DisplayTempLabels("High", "Low", isEvening))
		}

		// Read subscription status
		val subscriptionStatus = WidgetWeatherDataFetcher.readSubscriptionStatus(context)

		Log.d(TAG, "📱 Subscription status: isPro=${subscriptionStatus.isPro}")

		// Build the complete weather data object
		val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
			timeZone = TimeZone.getTimeZone("UTC")
		}
		val lastUpdateTime = isoDateFormat.format(Date())
		val weatherData = WidgetWeatherData(
			lastUpdate = lastUpdateTime,
			subscription = subscriptionStatus,
			location = LocationData(
				name = locationName,
				latitude = latitude,
				longitude = longitude
			),
			current = CurrentWeather(
				temperature = current.temperature,
				temperatureC = WidgetWeatherDataFetcher.fahrenheitToCelsius(current.temperature),
				feelsLike = current.temperature,
				condition = current.condition,
				icon = WidgetWeatherDataFetcher.mapCurrentConditionToAppIcon(current.condition, isDaytime),
				humidity = current.humidity,
				windSpeed = current.windSpeed,
				windDirection = current.windDirection,
				windGust = current.windGust?.takeIf { it > 0 }   // null when gust is missing or not positive
			),
			displayTemps = DisplayTemps(
				high = displayHigh,
				low = displayLow,
				highLabel = labels.highLabel,
				lowLabel = labels.lowLabel,
				isEveningMode = labels.isEveningMode
			),
			forecast = days.take(5),  // 5-day forecast
			hourly = hourly.take(6),  // first 6 hourly periods
			isDaytime = isDaytime,
			forecastTimeZone = forecastTimeZoneId,
			hazard = hazard,
			additionalHazardsCount = additionalCount
		)

		Log.d(TAG, "✅ Successfully fetched weather data: ${current.temperature}°F, ${current.condition}")
		Log.d(TAG, "🌡️ Display temps: H:${displayHigh}° (${labels.highLabel}) L:${displayLow}° (${labels.lowLabel}) evening=${labels.isEveningMode}")
		// As the last expression of the try block, this is the value withContext returns.
		weatherData
	} catch (e: Exception) {
		Log.e(TAG, "❌ Error fetching weather data: ${e.message}", e)
		null
	}
}
