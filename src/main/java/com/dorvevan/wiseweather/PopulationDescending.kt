/*
 * Orders location options by population, largest first, by comparing the second argument to the
 * first.
 */
package com.dorvevan.wiseweather

import com.dorvevan.wiseweather.WidgetConfigurationActivity.LocationOption

internal class PopulationDescending : Comparator<LocationOption> {
        override fun compare(
            o: LocationOption,
            o1: LocationOption
        ): Int = compareValues(o1.population, o.population)
    }
