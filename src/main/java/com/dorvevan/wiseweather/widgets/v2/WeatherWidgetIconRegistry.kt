/*
 * Turns a weather icon name in any of several naming styles into one of a fixed set of asset
 * names, then into a drawable resource and a spoken label for the widget. resolve is the entry
 * point. mapToAssetName tries five steps in order: an exact known asset name (moved to day or
 * night as needed), a compact code taken from a path-like string, a wi- prefixed name, a plain
 * condition word, and finally substring matching on free text. Both lookup tables and
 * KNOWN_ASSET_NAMES are keyed by the same asset names. The object holds no mutable state, so calls
 * can come in any order.
 */
package com.dorvevan.wiseweather.widgets.v2

import com.dorvevan.wiseweather.R
import java.util.Locale

object WeatherWidgetIconRegistry {
    /**
     * Result of resolve. All three fields come from the same asset name, so drawableResId and
     * contentDescription describe the same picture.
     */
    data class IconSpec(
        val assetName: String,
        val drawableResId: Int,
        val contentDescription: String
    )

    /**
     * isDaytime only matters where mapToAssetName picks a day or night variant. No input is
     * rejected: blank text or text that matches nothing resolves to clear-day or clear-night.
     */
    fun resolve(iconName: String, isDaytime: Boolean): IconSpec {
        val assetName = mapToAssetName(iconName, isDaytime)
        return IconSpec(
            assetName = assetName,
            drawableResId = drawableForAsset(assetName),
            contentDescription = contentDescriptionForAsset(assetName)
        )
    }

    /**
     * Uses the same trim and lowercase as mapToAssetName, so " Clear-Day " counts as known.
     * Compact codes, wi- names and condition words return false here even though resolve accepts
     * them.
     */
    fun isKnownAssetName(name: String): Boolean {
        return name.trim().lowercase() in KNOWN_ASSET_NAMES
    }

    private fun mapToAssetName(iconName: String, isDaytime: Boolean): String {
        val key = iconName.trim().lowercase()
        // Computed up front, although it is only used once the known-name check has failed.
        val compactCode = normalizeCompactWeatherIconCode(iconName)

        // Known names skip all other mapping except the day/night swap. For example,
        // partly-cloudy-night with isDaytime true becomes partly-cloudy-day.
        if (key in KNOWN_ASSET_NAMES) {
            return remapKnownAssetForDayNight(key, isDaytime)
        }

        // Unrecognised compact codes fall through to the name-based lookups below.
        if (compactCode != null) {
            // Example: "a/b/few,20?size=small" normalizes to few and gives partly-cloudy-day by
            // day. The leading n in codes such as nskc is not read, so isDaytime alone picks the
            // variant. The ovc family yields overcast at any time.
            when (compactCode) {
                "skc", "nskc" -> return if (isDaytime) "clear-day" else "clear-night"
                "few", "sct", "wind_few", "wind_sct", "nfew", "nsct", "nwind_few", "nwind_sct" ->
                    return if (isDaytime) "partly-cloudy-day" else "partly-cloudy-night"
                "bkn", "wind_bkn", "nbkn", "nwind_bkn" ->
                    return if (isDaytime) "overcast-day" else "overcast-night"
                "ovc", "wind_ovc", "novc", "nwind_ovc" -> return "overcast"
            }
        }

        // Every wi- key returns from this block, so an unlisted wi- name never reaches the fuzzy
        // matcher; it falls to clear-day or clear-night. Listed entries ignore isDaytime, so
        // wi-day-sunny gives clear-day even at night.
        if (key.startsWith("wi-")) {
            return when (key) {
                "wi-day-sunny" -> "clear-day"
                "wi-night-clear" -> "clear-night"
                "wi-stars" -> "clear-night"
                "wi-day-sunny-overcast" -> "mostly-sunny-day"
                "wi-day-cloudy" -> "partly-cloudy-day"
                "wi-night-alt-cloudy" -> "partly-cloudy-night"
                "wi-night-alt-cloudy-gusts" -> "wind"
                "wi-day-windy" -> "wind"
                "wi-cloudy-windy" -> "wind"
                "wi-windy" -> "wind"
                "wi-cloud" -> "overcast"
                "wi-showers" -> "drizzle"
                "wi-rain" -> "rain"
                "wi-storm-showers" -> "thunderstorms-rain"
                "wi-thunderstorm" -> "thunderstorms-rain"
                "wi-snow" -> "snow"
                "wi-snow-wind" -> "snow"
                "wi-smoke" -> "smoke"
                "wi-dust" -> "dust"
                "wi-day-rain" -> "rain"
                "wi-day-snow" -> "snow"
                "wi-day-smoke" -> "partly-cloudy-day-smoke"
                "wi-night-smoke" -> "partly-cloudy-night-smoke"
                "wi-night-fog" -> "fog"
                "wi-day-fog" -> "fog"
                "wi-rain-mix" -> "sleet"
                "wi-night-alt-rain-mix" -> "sleet"
                "wi-night-alt-snow" -> "snow"
                "wi-day-showers" -> "partly-cloudy-day-rain"
                "wi-day-mostly-sunny-showers" -> "partly-cloudy-day-rain"
                "wi-night-alt-showers" -> "partly-cloudy-night-rain"
                "wi-night-alt-storm-showers" -> "thunderstorms-night-rain"
                "wi-day-storm-showers" -> "thunderstorms-day-rain"
                "wi-night-alt-thunderstorm" -> "thunderstorms-night-rain"
                "wi-night-alt-partly-cloudy" -> "partly-cloudy-night"
                "wi-sleet" -> "sleet"
                "wi-day-sleet" -> "sleet"
                "wi-night-alt-sleet" -> "sleet"
                "wi-mostly-cloudy-day" -> "overcast-day"
                "wi-mostly-cloudy-night" -> "overcast-night"
                "wi-cloudy" -> "overcast"
                else -> if (isDaytime) "clear-day" else "clear-night"
            }
        }

        // Exact plain condition words. Several of them ignore isDaytime, for example sunny is
        // always clear-day. Anything else goes to fuzzyMapToAssetName with the already trimmed,
        // lowercased key.
        return when (key) {
            "thunderstorm" -> if (isDaytime) "thunderstorms-day-rain" else "thunderstorms-night-rain"
            "tornado" -> "tornado"
            "hurricane" -> "hurricane"
            "rain" -> "rain"
            "drizzle" -> "drizzle"
            "snow" -> "snow"
            "sleet" -> "sleet"
            "freezing-rain" -> "sleet"
            "hail" -> "hail"
            "fog" -> "fog"
            "mist" -> "mist"
            "smoke" -> "smoke"
            "dust" -> "dust"
            "haze" -> if (isDaytime) "haze-day" else "haze-night"
            "cloudy" -> "overcast"
            "partly-cloudy" -> if (isDaytime) "partly-cloudy-day" else "partly-cloudy-night"
            "mostly-cloudy" -> "overcast"
            "overcast" -> "overcast"
            "few-clouds" -> if (isDaytime) "mostly-sunny-day" else "mostly-clear-night"
            "wind" -> "wind"
            "windy" -> "wind"
            "breezy" -> "wind"
            "clear" -> if (isDaytime) "clear-day" else "clear-night"
            "sunny" -> "clear-day"
            "clear-windy" -> "wind"
            "mostly-sunny" -> if (isDaytime) "mostly-sunny-day" else "mostly-clear-night"
            "mostly-clear" -> if (isDaytime) "clear-day" else "mostly-clear-night"
            "unknown" -> if (isDaytime) "clear-day" else "clear-night"
            else -> fuzzyMapToAssetName(key, isDaytime)
        }
    }

    /**
     * Branch order is the rule here: the first matching substring wins, so stronger conditions are
     * tested before milder ones. For example, "freezing drizzle" becomes sleet before the drizzle
     * test is reached. "rain and snow" becomes sleet before the snow or rain tests, and "partly
     * cloudy" is caught before the cloudy test. The multi-word tests "ice pellet" and "mostly
     * cloudy" contain a space, so hyphenated input does not match them.
     */
    private fun fuzzyMapToAssetName(key: String, isDaytime: Boolean): String {
        return when {
            // Thunder outranks every other word. "thunderstorm with snow" gives thunderstorms-snow
            // whatever the time of day.
            key.contains("thunder") || key.contains("tstorm") || key.contains("t-storm") ->
                if (key.contains("snow")) "thunderstorms-snow" else if (isDaytime) "thunderstorms-day-rain" else "thunderstorms-night-rain"
            key.contains("tornado") || key.contains("funnel") -> "tornado"
            key.contains("hurricane") || key.contains("tropical") -> "hurricane"
            key.contains("freezing") || key.contains("ice pellet") || key.contains("sleet") ||
                (key.contains("snow") && key.contains("rain")) -> "sleet"
            key.contains("hail") -> "hail"
            // Only reached when no rain word is present, so "snow showers" gives snow while "snow
            // and rain" has already become sleet.
            key.contains("snow") || key.contains("flurr") -> "snow"
            key.contains("drizzle") -> "drizzle"
            key.contains("rain") || key.contains("shower") -> "rain"
            key.contains("fog") -> "fog"
            key.contains("mist") -> "mist"
            key.contains("smoke") -> "smoke"
            key.contains("dust") -> "dust"
            key.contains("haze") -> if (isDaytime) "haze-day" else "haze-night"
            // Wind is tested before the cloud words, so "windy and cloudy" gives wind.
            key.contains("wind") || key.contains("breezy") -> "wind"
            key.contains("partly") || key.contains("few") || key.contains("scattered") ->
                if (isDaytime) "partly-cloudy-day" else "partly-cloudy-night"
            key.contains("mostly cloudy") || key.contains("cloudy") || key.contains("overcast") -> "overcast"
            // Gives the same result as the else branch: text with no recognised word is drawn as
            // clear sky.
            key.contains("clear") || key.contains("sunny") || key.contains("fair") -> if (isDaytime) "clear-day" else "clear-night"
            else -> if (isDaytime) "clear-day" else "clear-night"
        }
    }

    /**
     * Only called with names from KNOWN_ASSET_NAMES. A night name is moved to day, or a day name
     * to night, by swapping the marker and then fixing names that have no direct counterpart.
     * Names with neither marker, such as rain or cloudy-breezy, pass through unchanged. Tracing
     * every entry of the set through both branches gives another entry of the set.
     */
    private fun remapKnownAssetForDayNight(assetName: String, isDaytime: Boolean): String {
        val isNightAsset = assetName.lowercase().let { name ->
            name.contains("-night") || name == "clear-night" || name == "starry-night" || name == "mostly-clear-night"
        }
        // Every listed name except sunny-breezy already contains -day; sunny-breezy is the one day
        // name without that marker.
        val isDayAsset = assetName.lowercase().let { name ->
            name.contains("-day") || name == "clear-day" || name == "mostly-sunny-day" || name == "sunny-breezy" || name == "haze-day" || name == "thunderstorms-day-rain"
        }

        return when {
            // Traces: starry-night becomes starry-day and then clear-day. mostly-clear-night
            // becomes mostly-clear-day and then mostly-sunny-day. thunderstorms-night-rain already
            // becomes thunderstorms-day-rain at the first replace.
            isDaytime && isNightAsset -> assetName
                .replace("-night-", "-day-")
                .replace("-night", "-day")
                .replace("mostly-clear-day", "mostly-sunny-day")
                .replace("starry-day", "clear-day")
                .replace("thunderstorms-night-rain", "thunderstorms-day-rain")

            // The !isNightAsset guard keeps a name carrying both markers out of this branch.
            // Traces: mostly-sunny-day becomes mostly-sunny-night and then mostly-clear-night.
            // sunny-breezy has no -day, so only its own replace applies and it becomes
            // cloudy-breezy.
            !isDaytime && isDayAsset && !isNightAsset -> assetName
                .replace("-day-", "-night-")
                .replace("-day", "-night")
                .replace("mostly-sunny-night", "mostly-clear-night")
                .replace("sunny-breezy", "cloudy-breezy")
                .replace("thunderstorms-day-rain", "thunderstorms-night-rain")
                .replace("mostly-sunny-day", "mostly-clear-night")

            else -> assetName
        }
    }

    /**
     * Reduces a possibly path-like value to its last path segment, without query, fragment, image
     * extension or a trailing comma and digits. For example, "a/b/nskc.png" gives nskc and
     * "few,20" gives few. Plain words come back unchanged, e.g. rain, and then match no compact
     * code. Returns null for blank input, since the ifBlank return exits the whole function, or
     * when nothing is left, as with "icons/".
     */
    private fun normalizeCompactWeatherIconCode(value: String): String? {
        val normalized = value
            .trim()
            .lowercase()
            .ifBlank { return null }
            .substringBefore("?")
            .substringBefore("#")
            .substringAfterLast("/")
            .replace(Regex("\\.(png|gif|jpg|jpeg|svg|webp)$"), "")
            .replace(Regex(",\\d+$"), "")

        return normalized.ifBlank { null }
    }

    /**
     * Listed names match KNOWN_ASSET_NAMES, and any other name gets the clear-day drawable. A new
     * asset therefore needs an entry here as well as in the set.
     */
    private fun drawableForAsset(assetName: String): Int {
        return when (assetName) {
            "clear-day" -> R.drawable.clear_day
            "clear-night" -> R.drawable.clear_night
            "partly-cloudy-day" -> R.drawable.partly_cloudy_day
            "partly-cloudy-night" -> R.drawable.partly_cloudy_night
            "mostly-sunny-day" -> R.drawable.mostly_sunny_day
            "starry-night" -> R.drawable.starry_night
            "overcast" -> R.drawable.overcast
            "mostly-clear-night" -> R.drawable.mostly_clear_night
            "overcast-day" -> R.drawable.overcast_day
            "overcast-night" -> R.drawable.overcast_night
            "drizzle" -> R.drawable.drizzle
            "partly-cloudy-day-drizzle" -> R.drawable.partly_cloudy_day_drizzle
            "partly-cloudy-night-drizzle" -> R.drawable.partly_cloudy_night_drizzle
            "rain" -> R.drawable.rain
            "partly-cloudy-day-rain" -> R.drawable.partly_cloudy_day_rain
            "partly-cloudy-night-rain" -> R.drawable.partly_cloudy_night_rain
            "thunderstorms-rain" -> R.drawable.thunderstorms_rain
            "thunderstorms-day-rain" -> R.drawable.thunderstorms_day_rain
            "thunderstorms-night-rain" -> R.drawable.thunderstorms_night_rain
            "thunderstorms-snow" -> R.drawable.thunderstorms_snow
            "fog" -> R.drawable.fog
            "partly-cloudy-day-fog" -> R.drawable.partly_cloudy_day_fog
            "partly-cloudy-night-fog" -> R.drawable.partly_cloudy_night_fog
            "haze-day" -> R.drawable.haze_day
            "haze-night" -> R.drawable.haze_night
            "partly-cloudy-day-haze" -> R.drawable.partly_cloudy_day_haze
            "partly-cloudy-night-haze" -> R.drawable.partly_cloudy_night_haze
            "mostly-cloudy-day-haze" -> R.drawable.mostly_cloudy_day_haze
            "mostly-cloudy-night-haze" -> R.drawable.mostly_cloudy_night_haze
            "snow" -> R.drawable.snow
            "hail" -> R.drawable.hail
            "partly-cloudy-day-snow" -> R.drawable.partly_cloudy_day_snow
            "partly-cloudy-night-snow" -> R.drawable.partly_cloudy_night_snow
            "partly-cloudy-day-hail" -> R.drawable.partly_cloudy_day_hail
            "partly-cloudy-night-hail" -> R.drawable.partly_cloudy_night_hail
            "sleet" -> R.drawable.sleet
            "partly-cloudy-day-sleet" -> R.drawable.partly_cloudy_day_sleet
            "partly-cloudy-night-sleet" -> R.drawable.partly_cloudy_night_sleet
            "wind" -> R.drawable.wind
            "sunny-breezy" -> R.drawable.sunny_breezy
            "partly-cloudy-day-breezy" -> R.drawable.partly_cloudy_day_breezy
            "partly-cloudy-night-breezy" -> R.drawable.partly_cloudy_night_breezy
            "cloudy-breezy" -> R.drawable.cloudy_breezy
            "mist" -> R.drawable.mist
            "smoke" -> R.drawable.smoke
            "partly-cloudy-day-smoke" -> R.drawable.partly_cloudy_day_smoke
            "partly-cloudy-night-smoke" -> R.drawable.partly_cloudy_night_smoke
            "dust" -> R.drawable.dust
            "tornado" -> R.drawable.tornado
            "hurricane" -> R.drawable.hurricane
            else -> R.drawable.clear_day
        }
    }

    /**
     * Labels are fixed English text in the code, and unlisted names get the generic Weather. Some
     * labels differ from their asset name; for example, overcast-day is read as Mostly cloudy day.
     */
    private fun contentDescriptionForAsset(assetName: String): String {
        return when (assetName) {
            "clear-day" -> "Clear day"
            "clear-night" -> "Clear night"
            "partly-cloudy-day" -> "Partly cloudy day"
            "partly-cloudy-night" -> "Partly cloudy night"
            "mostly-sunny-day" -> "Mostly sunny"
            "starry-night" -> "Starry night"
            "overcast" -> "Overcast"
            "mostly-clear-night" -> "Mostly clear night"
            "overcast-day" -> "Mostly cloudy day"
            "overcast-night" -> "Mostly cloudy night"
            "drizzle" -> "Drizzle"
            "partly-cloudy-day-drizzle" -> "Partly cloudy with drizzle"
            "partly-cloudy-night-drizzle" -> "Partly cloudy night with drizzle"
            "rain" -> "Rain"
            "partly-cloudy-day-rain" -> "Partly cloudy with rain"
            "partly-cloudy-night-rain" -> "Partly cloudy night with rain"
            "thunderstorms-rain" -> "Thunderstorms"
            "thunderstorms-day-rain" -> "Daytime thunderstorms"
            "thunderstorms-night-rain" -> "Nighttime thunderstorms"
            "thunderstorms-snow" -> "Thundersnow"
            "fog" -> "Fog"
            "partly-cloudy-day-fog" -> "Partly cloudy with fog"
            "partly-cloudy-night-fog" -> "Partly cloudy night with fog"
            "haze-day" -> "Daytime haze"
            "haze-night" -> "Nighttime haze"
            "partly-cloudy-day-haze" -> "Partly cloudy with haze"
            "partly-cloudy-night-haze" -> "Partly cloudy night with haze"
            "mostly-cloudy-day-haze" -> "Mostly cloudy with haze"
            "mostly-cloudy-night-haze" -> "Mostly cloudy night with haze"
            "snow" -> "Snow"
            "hail" -> "Hail"
            "partly-cloudy-day-snow" -> "Partly cloudy with snow"
            "partly-cloudy-night-snow" -> "Partly cloudy night with snow"
            "partly-cloudy-day-hail" -> "Partly cloudy with hail"
            "partly-cloudy-night-hail" -> "Partly cloudy night with hail"
            "sleet" -> "Sleet"
            "partly-cloudy-day-sleet" -> "Partly cloudy with sleet"
            "partly-cloudy-night-sleet" -> "Partly cloudy night with sleet"
            "wind" -> "Wind"
            "sunny-breezy" -> "Sunny and breezy"
            "partly-cloudy-day-breezy" -> "Partly cloudy and breezy"
            "partly-cloudy-night-breezy" -> "Partly cloudy night and breezy"
            "cloudy-breezy" -> "Cloudy and breezy"
            "mist" -> "Mist"
            "smoke" -> "Smoke"
            "partly-cloudy-day-smoke" -> "Partly cloudy with smoke"
            "partly-cloudy-night-smoke" -> "Partly cloudy night with smoke"
            "dust" -> "Dust"
            "tornado" -> "Tornado"
            "hurricane" -> "Hurricane"
            else -> "Weather"
        }
    }

    /**
     * These fifty names decide whether mapToAssetName treats its input as already final, and which
     * names isKnownAssetName accepts. Each entry also has a row in drawableForAsset and
     * contentDescriptionForAsset. A name added here without those rows would get the clear-day
     * drawable and the label Weather.
     */
    private val KNOWN_ASSET_NAMES = setOf(
        "clear-day",
        "clear-night",
        "partly-cloudy-day",
        "partly-cloudy-night",
        "mostly-sunny-day",
        "starry-night",
        "overcast",
        "mostly-clear-night",
        "overcast-day",
        "overcast-night",
        "drizzle",
        "partly-cloudy-day-drizzle",
        "partly-cloudy-night-drizzle",
        "rain",
        "partly-cloudy-day-rain",
        "partly-cloudy-night-rain",
        "thunderstorms-rain",
        "thunderstorms-day-rain",
        "thunderstorms-night-rain",
        "thunderstorms-snow",
        "fog",
        "partly-cloudy-day-fog",
        "partly-cloudy-night-fog",
        "haze-day",
        "haze-night",
        "partly-cloudy-day-haze",
        "partly-cloudy-night-haze",
        "mostly-cloudy-day-haze",
        "mostly-cloudy-night-haze",
        "snow",
        "hail",
        "partly-cloudy-day-snow",
        "partly-cloudy-night-snow",
        "partly-cloudy-day-hail",
        "partly-cloudy-night-hail",
        "sleet",
        "partly-cloudy-day-sleet",
        "partly-cloudy-night-sleet",
        "wind",
        "sunny-breezy",
        "partly-cloudy-day-breezy",
        "partly-cloudy-night-breezy",
        "cloudy-breezy",
        "mist",
        "smoke",
        "partly-cloudy-day-smoke",
        "partly-cloudy-night-smoke",
        "dust",
        "tornado",
        "hurricane"
    )
}
