package com.dorvevan.wiseweather

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import webservices.LocalWebServices

@RunWith(RobolectricTestRunner::class)
class SpaceWeatherWidgetsTest {
    private val app = AndroidHost.application()

    @Test
    fun explore() {
        LocalWebServices.serve(File("src/test/resources/webservices"))
        val t0 = System.currentTimeMillis()
        val id = AndroidHost.placeWidget(SpaceWeatherWidgetReceiver(), 170, 170)
        println("id=$id t=${System.currentTimeMillis()-t0} texts=${AndroidHost.widgetTexts(id)}")
        println(LocalWebServices.requests)
        val m = AndroidHost.placeWidget(SpaceWeatherWidgetMediumReceiver(), 300, 150)
        println("m=$m t=${System.currentTimeMillis()-t0} texts=${AndroidHost.widgetTexts(m)}")
        println(LocalWebServices.requests)
    }
}
