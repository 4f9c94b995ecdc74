/*
 * Holds one fetched weather reading and formats its temperature for display.
 */
package com.sysalin.tv.aura

import kotlin.math.round

data class WeatherReading(
    val city: WeatherCity,
    val celsius: Double,
    val code: Int,
    val daylight: Boolean,
    val fetched: Long,
) {
    fun temperature(fahrenheit: Boolean): String {
        // For example, 21.6 °C becomes 70.88, which is shown as "71°F" or, without conversion,
        // "22°C".
        val value = if (fahrenheit) celsius * 9 / 5 + 32 else celsius
        return "${round(value).toInt()}°${if (fahrenheit) "F" else "C"}"
    }
}
