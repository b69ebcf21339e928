/*
 * Computes approximate sunrise and sunset for a latitude, longitude and calendar day, and uses
 * them to decide whether an instant is daytime. getSunriseSunset runs the same chain twice, once
 * from a 6:00 estimate for rising and once from 18:00 for setting: day of year, mean anomaly, true
 * longitude, right ascension, declination, hour angle, then local mean time shifted into the given
 * time zone. isDaytime calls it and compares the instant with the pair, or uses a fixed hour
 * window when it returns null. The object keeps no state between calls.
 */
package com.dorvevan.wiseweather

import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

object SolarCalculator {
    /**
     * Calculate sunrise and sunset times for a given location and date.
     * Returns null when the sun never rises or never sets on that day.
     */
    fun getSunriseSunset(latitude: Double, longitude: Double, date: Date = Date(), timeZone: TimeZone = TimeZone.getDefault()): Pair<Date, Date>? {
        // Only the year, month and day of date in timeZone are used; the time of day is discarded,
        // and both results are rebuilt on that same day.
        val calendar = Calendar.getInstance(timeZone).apply { this.time = date }
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Day of year
        val N = ((275 * (month + 1)) / 9) - (((month + 10) / 12) * (1 + ((year - 4 * (year / 4) + 2) / 3))) + day - 30
        // Longitude converted to hours at 15 degrees per hour, so 30 degrees gives 2.0.
        val lngHour = longitude / 15.0
        // Approximate rising and setting instants in fractional days, assuming 6:00 and 18:00
        // local mean time.
        val tr = N + ((6 - lngHour) / 24)
        val ts = N + ((18 - lngHour) / 24)
        // Sun's mean anomaly
        val mr = (0.9856 * tr) - 3.289
        val ms = (0.9856 * ts) - 3.289
        // Sun's true longitude
        val lr = mr + (1.916 * sin(Math.PI * mr / 180.0)) + (0.020 * sin(2 * Math.PI * mr / 180.0)) + 282.634
        val ls = ms + (1.916 * sin(Math.PI * ms / 180.0)) + (0.020 * sin(2 * Math.PI * ms / 180.0)) + 282.634
        // Brings true longitude into [0, 360); the extra +360 covers the negative remainder
        // Kotlin's % returns for negative values.
        val lrNorm = ((lr % 360) + 360) % 360
        val lsNorm = ((ls % 360) + 360) % 360
        // Right ascension, moved into the same quadrant as the true longitude
        val ar = atan(0.91764 * tan(Math.PI * lrNorm / 180.0)) * 180.0 / Math.PI
        val `as` = atan(0.91764 * tan(Math.PI * lsNorm / 180.0)) * 180.0 / Math.PI
        // atan only returns -90..90, so the right ascension is shifted by the 90-degree quadrant
        // difference; for L=200, atan gives about 18.5, quadrants 180 and 0, so about 198.5.
        val lrQuad = floor(lrNorm / 90.0) * 90.0
        val lsQuad = floor(lsNorm / 90.0) * 90.0
        val arQuad = floor(ar / 90.0) * 90.0
        val asQuad = floor(`as` / 90.0) * 90.0
        val arAdj = ar + (lrQuad - arQuad)
        val asAdj = `as` + (lsQuad - asQuad)
        val arHours = arAdj / 15.0
        val asHours = asAdj / 15.0
        // Sun's declination
        val sinDecR = 0.39782 * sin(Math.PI * lrNorm / 180.0)
        val cosDecR = cos(asin(sinDecR))
        val sinDecS = 0.39782 * sin(Math.PI * lsNorm / 180.0)
        val cosDecS = cos(asin(sinDecS))
        // Local hour angle for a zenith of 90°50'
        val zenith = 90.833
        val cosH_r = (cos(Math.PI * zenith / 180.0) - (sinDecR * sin(Math.PI * latitude / 180.0))) / (cosDecR * cos(Math.PI * latitude / 180.0))
        val cosH_s = (cos(Math.PI * zenith / 180.0) - (sinDecS * sin(Math.PI * latitude / 180.0))) / (cosDecS * cos(Math.PI * latitude / 180.0))
        // If |cosH| > 1, the sun is always above or below the horizon
        return if (cosH_r > 1.0 || cosH_s > 1.0 || cosH_r < -1.0 || cosH_s < -1.0) {
            null
        } else {
            // Rising takes 360 minus the angle so it falls before local noon; setting uses the
            // angle itself.
            val hr = 360.0 - (180.0 * acos(cosH_r) / Math.PI)
            val hs = (180.0 * acos(cosH_s) / Math.PI)
            // Local mean time of rising / setting
            val tH_r = (hr / 15.0) + arHours - (0.06571 * tr) - 6.622
            val tH_s = (hs / 15.0) + asHours - (0.06571 * ts) - 6.622
            // The offset is taken at the input instant, so any daylight saving in force then is
            // included.
            val offsetMs = timeZone.getOffset(date.time)
            val offsetHours = offsetMs / 3600000.0
            // Local time in decimal hours
            var sr = tH_r - lngHour + offsetHours
            var ss = tH_s - lngHour + offsetHours
            // A single wrap into [0, 24); the time stays on the input day rather than moving to an
            // adjacent day.
            if (sr < 0.0) sr += 24
            if (sr >= 24.0) sr -= 24
            if (ss < 0.0) ss += 24
            if (ss >= 24.0) ss -= 24
            // Fractional hours become minutes by truncation, so 6.999 h gives 6:59 and seconds are
            // dropped.
            val srMin = ((sr - sr.toInt()) * 60).toInt()
            val ssMin = ((ss - ss.toInt()) * 60).toInt()
            // Every field down to milliseconds is set, so the fresh instance's current time does
            // not carry over.
            val sunrise = Calendar.getInstance(timeZone).apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month)
                set(Calendar.DAY_OF_MONTH, day)
                set(Calendar.HOUR_OF_DAY, sr.toInt())
                set(Calendar.MINUTE, srMin)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.time
            val sunset = Calendar.getInstance(timeZone).apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month)
                set(Calendar.DAY_OF_MONTH, day)
                set(Calendar.HOUR_OF_DAY, ss.toInt())
                set(Calendar.MINUTE, ssMin)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.time
            Pair(sunrise, sunset)
        }
    }

    /**
     * Returns true if the given time is between sunrise and sunset,
     * falling back to 6:00–20:00 when no sunrise/sunset exists.
     */
    fun isDaytime(latitude: Double, longitude: Double, date: Date = Date(), timeZone: TimeZone = TimeZone.getDefault()): Boolean {
        val sunTimes = getSunriseSunset(latitude, longitude, date, timeZone)
        if (sunTimes == null) {
            // Fallback reads the clock hour in timeZone, so 20:00 exactly already counts as night.
            val cal = Calendar.getInstance(timeZone).apply { time = date }
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            return hour >= 6 && hour < 20
        }
        val (sunrise, sunset) = sunTimes
        // The sunrise minute counts as day, the sunset minute as night.
        return date >= sunrise && date < sunset
    }
}
