/*
 * Holds a named place and its coordinates in degrees.
 */
package com.sysalin.tv.aura

data class WeatherCity(val name: String, val latitude: Double, val longitude: Double)
