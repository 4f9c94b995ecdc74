/*
 * Keeps the chosen city, the unit choice and the last reading in a private shared preferences
 * file, and fetches weather over HTTP. The select and units methods write preferences and then
 * bump a Compose-observable revision counter, so UI that reads it re-renders. Selecting a city
 * also drops the cached reading. The load method runs under a mutex and serves a cache under 20
 * minutes old. Otherwise it fetches, stores the result as JSON, and falls back to the cache on
 * failure. The search method turns free text into candidate cities.
 */
package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object WeatherStore {
    /**
     * The number carries no data and only signals that a preference changed, so composables
     * reading revision are invalidated.
     */
    private var revisionState by mutableIntStateOf(0)
    /**
     * Serializes load calls, so a second caller finds the first caller's fresh cache instead of
     * making a duplicate request.
     */
    private val gate = Mutex()

    val revision: Int
        get() = revisionState

    private fun prefs(c: Context) = c.getSharedPreferences("aura_weather", Context.MODE_PRIVATE)

    /**
     * Returns null if any key is missing, the name is blank, or a coordinate is unparsable or out
     * of range. The coordinates are stored as strings by select.
     */
    fun city(c: Context): WeatherCity? {
        val p = prefs(c)
        val name = p.getString("city", null)?.takeIf { it.isNotBlank() } ?: return null
        val latitude = p.getString("lat", null)?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: return null
        val longitude = p.getString("lon", null)?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: return null
        return WeatherCity(name, latitude, longitude)
    }

    /**
     * Defaults to Celsius when the key has never been written.
     */
    fun fahrenheit(c: Context) = prefs(c).getBoolean("fahrenheit", false)

    fun units(c: Context, f: Boolean) {
        prefs(c).edit().putBoolean("fahrenheit", f).apply()
        revisionState++
    }

    fun select(c: Context, city: WeatherCity) {
        // Throws IllegalArgumentException before anything is written when coordinates are out of
        // range.
        require(city.latitude in -90.0..90.0 && city.longitude in -180.0..180.0)
        // The old cache belongs to the previous city, so it is removed in the same edit.
        prefs(c).edit()
            .putString("city", city.name)
            .putString("lat", city.latitude.toString())
            .putString("lon", city.longitude.toString())
            .remove("cache")
            .apply()
        revisionState++
    }

    /**
     * Any status other than 200, including redirects (which are not followed), throws IOException.
     * Bodies over 250000 characters are rejected after reading. The connection is disconnected on
     * every path.
     */
    private fun request(url: String): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 4000
        connection.instanceFollowRedirects = false
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException()
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            if (text.length > 250_000) throw IOException()
            JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A missing or malformed cache, an unset city, or a cache saved for another city name all end
     * in null. An absent day flag counts as daytime.
     */
    fun cached(context: Context): WeatherReading? = try {
        val data = JSONObject(prefs(context).getString("cache", "").orEmpty())
        val city = city(context) ?: return null
        if (data.optString("city") != city.name) return null
        WeatherReading(
            city = city,
            celsius = data.getDouble("temperature"),
            code = data.getInt("code"),
            daylight = data.optBoolean("day", true),
            fetched = data.getLong("fetched"),
        )
    } catch (_: Exception) {
        null
    }

    suspend fun load(context: Context): WeatherReading? = gate.withLock {
        val city = city(context) ?: return@withLock null
        val cached = cached(context)
        // A cached reading younger than 20 minutes is served without a new request.
        if (cached != null && System.currentTimeMillis() - cached.fetched < 20 * 60 * 1000) return@withLock cached
        // The network call runs on the IO dispatcher while the mutex is still held.
        withContext(Dispatchers.IO) {
            try {
                val current = request(
                    "https://api.open-meteo.com/v1/forecast?latitude=${city.latitude}&longitude=${city.longitude}" +
                        "&current=temperature_2m,weather_code,is_day&timezone=auto"
                ).getJSONObject("current")
                val temperature = current.getDouble("temperature_2m")
                // Non-finite or implausible values count as failures, so the catch below returns
                // the cache instead.
                if (!temperature.isFinite() || temperature !in -100.0..65.0) throw IOException()
                val reading = WeatherReading(
                    city, temperature, current.getInt("weather_code"),
                    current.optInt("is_day", 1) == 1, System.currentTimeMillis(),
                )
                // Uses the same keys that cached reads back.
                prefs(context).edit().putString(
                    "cache",
                    JSONObject()
                        .put("city", city.name).put("temperature", reading.celsius)
                        .put("code", reading.code).put("day", reading.daylight)
                        .put("fetched", reading.fetched).toString(),
                ).apply()
                reading
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The stale cache, which may be null, is returned when the request or parsing
                // fails.
                cached
            }
        }
    }

    suspend fun search(query: String): List<WeatherCity> = withContext(Dispatchers.IO) {
        val text = query.trim()
        // Queries shorter than two characters after trimming skip the network.
        if (text.length < 2) return@withContext emptyList()
        val encoded = URLEncoder.encode(text, "UTF-8")
        // Request and JSON errors are not caught here and reach the caller. A result without
        // coordinates makes getDouble throw and fails the whole search. Names join the non-blank,
        // distinct parts: "Madrid", "Madrid", "Spain" gives "Madrid, Spain".
        val results = request(
            "https://geocoding-api.open-meteo.com/v1/search?name=$encoded&count=6&language=es&format=json"
        ).optJSONArray("results") ?: return@withContext emptyList()
        (0 until results.length()).mapNotNull { results.optJSONObject(it) }.map { item ->
            WeatherCity(
                name = listOf(item.optString("name"), item.optString("admin1"), item.optString("country"))
                    .filter(String::isNotBlank).distinct().joinToString(", "),
                latitude = item.getDouble("latitude"),
                longitude = item.getDouble("longitude"),
            )
        }
    }
}
