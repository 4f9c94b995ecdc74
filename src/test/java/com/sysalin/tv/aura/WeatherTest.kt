package com.sysalin.tv.aura

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun choosingACityGivesItsTemperatureFromTheStandIn() {
        standIns()
        val city = await { WeatherStore.search("montevideo") }.single()
        assertEquals("Montevideo, Uruguay", city.name)
        WeatherStore.select(context, city)
        val reading = await { WeatherStore.load(context) }!!
        // stubs/data/cities.json gives Montevideo 11–19 °C over the day.
        assertTrue(reading.temperature(false), reading.temperature(false).removeSuffix("°C").toInt() in 11..19)
    }
}
