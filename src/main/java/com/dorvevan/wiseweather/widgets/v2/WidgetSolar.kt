package com.dorvevan.wiseweather.widgets.v2

import com.dorvevan.wiseweather.SolarCalculator
import com.dorvevan.wiseweather.WidgetWeatherData
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Resolves the timezone context from the weather payload.
 * Prefers the actual forecast API timezone (e.g., "America/Los_Angeles").
 * Falls back to longitude-derived GMT offset.
 */
internal fun widgetForecastTimeZone(forecastTimeZoneId: String?, longitude: Double): TimeZone {
    // First: try the precise timezone ID from the forecast API
    if (!forecastTimeZoneId.isNullOrBlank()) {
        val tz = TimeZone.getTimeZone(forecastTimeZoneId)
        // Verify it resolved to a real timezone (not GMT fallback)
        if (tz.id == forecastTimeZoneId || tz.id.contains("/")) {
            return tz
        }
    }
    // Fallback: derive GMT offset from longitude (15° per hour)
    val totalSec = (longitude * 240.0).roundToInt().coerceIn(-50400, 50400)
    val sign = if (totalSec >= 0) "+" else "-"
    val abs = kotlin.math.abs(totalSec)
    val hh = abs / 3600
    val mm = (abs % 3600) / 60
    return TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d", sign, hh, mm))
}

/**
 * Resolves daytime status for the given time (now by default) with the solar calculator.
 * Falls back to data.isDaytime when the location is unknown or the calculation fails.
 */
internal fun resolveWidgetIsDaytime(
    data: WidgetWeatherData,
    date: Date = Date()
): Boolean {
    val lat = data.location.latitude
    val lon = data.location.longitude
    // A location of exactly (0, 0) is treated as unknown.
    if (lat == 0.0 && lon == 0.0) {
        return data.isDaytime
    }
    val forecastTimeZone = widgetForecastTimeZone(data.forecastTimeZone, lon)
    // Any exception from the calculator falls back to the payload flag.
    return runCatching {
        SolarCalculator.isDaytime(lat, lon, date, forecastTimeZone)
    }.getOrElse {
        data.isDaytime
    }
}

/**
 * Resolves daytime for a FORECAST HOUR by parsing its ISO time string.
 */
internal fun resolveHourIsDaytime(
    data: WidgetWeatherData,
    isoTimeString: String
): Boolean {
    val lat = data.location.latitude
    val lon = data.location.longitude
    if (lat == 0.0 && lon == 0.0) {
        return data.isDaytime
    }
    val forecastTimeZone = widgetForecastTimeZone(data.forecastTimeZone, lon)
    return runCatching {
        // Instant.parse is tried only when offset parsing fails.
        val instant = try {
            OffsetDateTime.parse(isoTimeString).toInstant()
        } catch (_: Exception) {
            Instant.parse(isoTimeString)
        }
        val date = Date.from(instant)
        SolarCalculator.isDaytime(lat, lon, date, forecastTimeZone)
    }.getOrElse {
        // If parsing or the calculation fails, the current time is used rather than this hour.
        resolveWidgetIsDaytime(data)
    }
}
