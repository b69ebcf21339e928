package com.dorvevan.wiseweather

import java.util.Locale

/**
 * Canada handling for the widgets: routing Canadian points to ECCC, and the countries and region
 * labels of the configuration screen's location search (United States and Canada).
 */
object WidgetCanadaLocation {

    private val SUPPORTED_SEARCH_COUNTRY_CODES = setOf("US", "CA")
    private val SUPPORTED_SEARCH_COUNTRY_NAMES = setOf("united states", "united states of america", "canada")

    private val US_STATE_CODES = mapOf(
        "alabama" to "AL", "alaska" to "AK", "arizona" to "AZ", "arkansas" to "AR",
        "california" to "CA", "colorado" to "CO", "connecticut" to "CT", "delaware" to "DE",
        "district of columbia" to "DC", "washington, d.c." to "DC", "florida" to "FL",
        "georgia" to "GA", "hawaii" to "HI", "idaho" to "ID", "illinois" to "IL",
        "indiana" to "IN", "iowa" to "IA", "kansas" to "KS", "kentucky" to "KY",
        "louisiana" to "LA", "maine" to "ME", "maryland" to "MD", "massachusetts" to "MA",
        "michigan" to "MI", "minnesota" to "MN", "mississippi" to "MS", "missouri" to "MO",
        "montana" to "MT", "nebraska" to "NE", "nevada" to "NV", "new hampshire" to "NH",
        "new jersey" to "NJ", "new mexico" to "NM", "new york" to "NY", "north carolina" to "NC",
        "north dakota" to "ND", "ohio" to "OH", "oklahoma" to "OK", "oregon" to "OR",
        "pennsylvania" to "PA", "rhode island" to "RI", "south carolina" to "SC",
        "south dakota" to "SD", "tennessee" to "TN", "texas" to "TX", "utah" to "UT",
        "vermont" to "VT", "virginia" to "VA", "washington" to "WA", "west virginia" to "WV",
        "wisconsin" to "WI", "wyoming" to "WY", "puerto rico" to "PR",
    )

    private val CA_PROVINCE_CODES = mapOf(
        "alberta" to "AB", "british columbia" to "BC", "manitoba" to "MB", "new brunswick" to "NB",
        "newfoundland and labrador" to "NL", "nova scotia" to "NS", "ontario" to "ON",
        "prince edward island" to "PE", "quebec" to "QC", "québec" to "QC", "saskatchewan" to "SK",
        "northwest territories" to "NT", "nunavut" to "NU", "yukon" to "YT",
    )

    /**
     * Approximate outline of Canada as (longitude, latitude) vertices: the land and lake border
     * with the United States from the Pacific to the Atlantic, the sea line around Newfoundland and
     * Labrador, the line between Canada and Greenland, the top of the Arctic islands, the 141st
     * meridian and the Alaska panhandle.
     */
    private val CANADA_OUTLINE = arrayOf(
        // Pacific, Juan de Fuca Strait and Haro Strait
        doubleArrayOf(-131.0, 48.3), doubleArrayOf(-124.75, 48.49), doubleArrayOf(-124.0, 48.3),
        doubleArrayOf(-123.25, 48.25), doubleArrayOf(-123.22, 48.68), doubleArrayOf(-123.3, 48.83),
        doubleArrayOf(-123.04, 49.0),
        // 49th parallel to Lake of the Woods (Northwest Angle stays in the US)
        doubleArrayOf(-95.15, 49.0), doubleArrayOf(-95.15, 49.38), doubleArrayOf(-94.83, 49.32),
        doubleArrayOf(-94.7, 48.85), doubleArrayOf(-94.0, 48.65), doubleArrayOf(-93.4, 48.6),
        doubleArrayOf(-92.6, 48.45), doubleArrayOf(-91.5, 48.05), doubleArrayOf(-90.8, 48.1),
        doubleArrayOf(-90.0, 48.05), doubleArrayOf(-89.6, 48.0),
        // Lake Superior, St. Marys River, Lake Huron
        doubleArrayOf(-89.0, 48.25), doubleArrayOf(-88.4, 48.3), doubleArrayOf(-87.0, 47.9),
        doubleArrayOf(-85.5, 47.2), doubleArrayOf(-84.8, 46.9), doubleArrayOf(-84.5, 46.5),
        doubleArrayOf(-84.1, 46.5), doubleArrayOf(-83.5, 46.0), doubleArrayOf(-82.5, 45.3),
        doubleArrayOf(-82.4, 43.0),
        // St. Clair, Detroit River, Lake Erie, Niagara, Lake Ontario, St. Lawrence
        doubleArrayOf(-82.5, 42.6), doubleArrayOf(-83.1, 42.3), doubleArrayOf(-83.1, 42.05),
        doubleArrayOf(-82.7, 41.68), doubleArrayOf(-81.5, 42.3), doubleArrayOf(-80.0, 42.5),
        doubleArrayOf(-79.2, 42.75), doubleArrayOf(-78.92, 42.88), doubleArrayOf(-79.06, 43.09),
        doubleArrayOf(-79.05, 43.26),
        doubleArrayOf(-79.2, 43.45), doubleArrayOf(-78.0, 43.6), doubleArrayOf(-76.8, 43.6),
        doubleArrayOf(-76.4, 44.1), doubleArrayOf(-76.0, 44.3), doubleArrayOf(-75.5, 44.6),
        doubleArrayOf(-74.75, 45.0),
        // 45th parallel, Quebec and New Brunswick against Maine
        doubleArrayOf(-71.5, 45.01), doubleArrayOf(-71.1, 45.3), doubleArrayOf(-70.8, 45.4),
        doubleArrayOf(-70.3, 45.9), doubleArrayOf(-70.0, 46.7), doubleArrayOf(-69.25, 47.45),
        doubleArrayOf(-68.3, 47.36), doubleArrayOf(-67.8, 47.07), doubleArrayOf(-67.8, 45.7),
        doubleArrayOf(-67.45, 45.6), doubleArrayOf(-67.2, 45.2), doubleArrayOf(-66.95, 44.8),
        // Gulf of Maine, Atlantic, Labrador Sea
        doubleArrayOf(-67.0, 44.4), doubleArrayOf(-66.5, 43.0), doubleArrayOf(-65.0, 42.5),
        doubleArrayOf(-60.0, 43.5), doubleArrayOf(-52.0, 46.0), doubleArrayOf(-51.5, 47.0),
        doubleArrayOf(-51.5, 53.0), doubleArrayOf(-57.5, 62.0),
        // Davis Strait, Baffin Bay, Nares Strait
        doubleArrayOf(-57.7, 65.0), doubleArrayOf(-59.0, 68.0), doubleArrayOf(-63.0, 71.0),
        doubleArrayOf(-67.5, 74.5), doubleArrayOf(-74.0, 76.5), doubleArrayOf(-73.5, 78.5),
        doubleArrayOf(-69.0, 80.0), doubleArrayOf(-65.5, 81.0), doubleArrayOf(-61.5, 82.0),
        doubleArrayOf(-58.0, 83.0), doubleArrayOf(-58.0, 84.0),
        // Arctic, 141st meridian, Alaska panhandle, Dixon Entrance
        doubleArrayOf(-141.0, 84.0), doubleArrayOf(-141.0, 60.3), doubleArrayOf(-139.1, 60.35),
        doubleArrayOf(-137.5, 59.1), doubleArrayOf(-135.5, 59.8), doubleArrayOf(-133.4, 58.4),
        doubleArrayOf(-132.5, 57.3), doubleArrayOf(-131.8, 56.6), doubleArrayOf(-130.1, 56.1),
        doubleArrayOf(-130.0, 55.9), doubleArrayOf(-130.6, 54.7), doubleArrayOf(-134.5, 54.45),
    )

    /**
     * With a country (code "CA" or name "Canada") the answer comes from it; without one, from
     * whether the point lies inside Canada's outline.
     */
    fun isCanadaLocation(country: String?, latitude: Double, longitude: Double): Boolean {
        val trimmed = country?.trim().orEmpty()
        if (trimmed.isNotEmpty()) {
            return trimmed.equals("CA", ignoreCase = true) || trimmed.equals("Canada", ignoreCase = true)
        }
        if (!WidgetLocationTrust.isUsableCoordinate(latitude, longitude)) return false
        return isInsideOutline(longitude, latitude)
    }

    /** Search results are kept for the United States and Canada only. */
    fun isSupportedWidgetSearchCountry(countryCode: String, countryName: String): Boolean {
        val code = countryCode.trim().uppercase(Locale.US)
        if (code.isNotEmpty()) return code in SUPPORTED_SEARCH_COUNTRY_CODES
        return countryName.trim().lowercase(Locale.US) in SUPPORTED_SEARCH_COUNTRY_NAMES
    }

    /**
     * The region part of a place label: the state or province abbreviation ("IL", "ON") when
     * known, else the region as given (blank when there is none).
     */
    fun formatSearchRegionLabel(admin1: String, countryCode: String): String {
        val region = admin1.trim()
        if (region.isEmpty()) return ""
        val key = region.lowercase(Locale.US)
        return when (countryCode.trim().uppercase(Locale.US)) {
            "US" -> US_STATE_CODES[key] ?: region
            "CA" -> CA_PROVINCE_CODES[key] ?: region
            else -> region
        }
    }

    /** Even-odd ray casting against [CANADA_OUTLINE]. */
    private fun isInsideOutline(x: Double, y: Double): Boolean {
        var inside = false
        var j = CANADA_OUTLINE.size - 1
        for (i in CANADA_OUTLINE.indices) {
            val xi = CANADA_OUTLINE[i][0]
            val yi = CANADA_OUTLINE[i][1]
            val xj = CANADA_OUTLINE[j][0]
            val yj = CANADA_OUTLINE[j][1]
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside
            }
            j = i
        }
        return inside
    }
}
