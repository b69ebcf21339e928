/*
 * Orders strings longest first; equal lengths compare as equal.
 */
package com.dorvevan.wiseweather

class HourlyCloudCoverLengthComparator : Comparator<String> {
	override fun compare(first: String, second: String): Int = compareValues(second.length, first.length)
}
