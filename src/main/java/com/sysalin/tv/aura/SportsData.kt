/*
 * Fetches sports scoreboards and a news cover image from the ESPN site API and keeps them in
 * in-memory caches. Each league's path goes into both the scoreboard URL and the cache key.
 * events() returns a fresh cached list or downloads one and converts it through parse(). cover()
 * keeps its own 30-minute cache outside the mutex. highlights() loads three leagues at once,
 * treats failures as empty lists, and puts live games first.
 */
package com.sysalin.tv.aura

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object SportsData {
    /**
     * Order matters: highlights() takes entry 0 directly and finds "NBA" and "Liga MX" by name, so
     * reordering or renaming entries changes or breaks it.
     */
    val leagues = listOf(
        SportsLeague("Fútbol", "Inglaterra", "Premier League", "soccer/eng.1"),
        SportsLeague("Fútbol", "España", "LaLiga", "soccer/esp.1"),
        SportsLeague("Fútbol", "Italia", "Serie A", "soccer/ita.1"),
        SportsLeague("Fútbol", "Alemania", "Bundesliga", "soccer/ger.1"),
        SportsLeague("Fútbol", "Francia", "Ligue 1", "soccer/fra.1"),
        SportsLeague("Fútbol", "Portugal", "Primeira Liga", "soccer/por.1"),
        SportsLeague("Fútbol", "Países Bajos", "Eredivisie", "soccer/ned.1"),
        SportsLeague("Fútbol", "Estados Unidos", "MLS", "soccer/usa.1"),
        SportsLeague("Fútbol", "México", "Liga MX", "soccer/mex.1"),
        SportsLeague("Fútbol", "Argentina", "Liga Argentina", "soccer/arg.1"),
        SportsLeague("Fútbol", "Uruguay", "Primera División", "soccer/uru.1"),
        SportsLeague("Fútbol", "Brasil", "Brasileirão", "soccer/bra.1"),
        SportsLeague("Fútbol", "Chile", "Primera División", "soccer/chi.1"),
        SportsLeague("Fútbol", "Colombia", "Liga BetPlay", "soccer/col.1"),
        SportsLeague("Fútbol", "Ecuador", "LigaPro", "soccer/ecu.1"),
        SportsLeague("Fútbol", "Perú", "Liga 1", "soccer/per.1"),
        SportsLeague("Fútbol", "Internacional", "Champions League", "soccer/uefa.champions"),
        SportsLeague("Fútbol", "Internacional", "Europa League", "soccer/uefa.europa"),
        SportsLeague("Fútbol", "Internacional", "Libertadores", "soccer/conmebol.libertadores"),
        SportsLeague("Fútbol", "Internacional", "Selecciones / amistosos", "soccer/fifa.friendly"),
        SportsLeague("Baloncesto", "Estados Unidos", "NBA", "basketball/nba"),
        SportsLeague("Baloncesto", "Estados Unidos", "WNBA", "basketball/wnba"),
        SportsLeague("Fútbol americano", "Estados Unidos", "NFL", "football/nfl"),
        SportsLeague("Fútbol americano", "Estados Unidos", "NCAA", "football/college-football"),
        SportsLeague("Béisbol", "Estados Unidos", "MLB", "baseball/mlb"),
        SportsLeague("Hockey", "Norteamérica", "NHL", "hockey/nhl"),
        SportsLeague("Tenis", "Internacional", "ATP", "tennis/atp"),
        SportsLeague("Tenis", "Internacional", "WTA", "tennis/wta"),
        SportsLeague("Motor", "Internacional", "Fórmula 1", "racing/f1"),
        SportsLeague("Golf", "Internacional", "PGA", "golf/pga"),
        SportsLeague("MMA", "Internacional", "UFC", "mma/ufc")
    )

    /**
     * Serializes every events() call, so the plain map in cache is only read or written while the
     * lock is held; the three parallel fetches in highlights() therefore run one after another.
     */
    private val gate = Mutex()
    /**
     * Maps league path plus date to the fetch time in milliseconds and the parsed events.
     */
    private val cache = mutableMapOf<String, Pair<Long, List<SportsEvent>>>()
    /**
     * Null means nothing has been fetched yet; a pair whose second value is null means a fetch
     * succeeded but found no usable image.
     */
    private var coverCache: Pair<Long, SportsCover?>? = null

    /**
     * Builds the local date shifted by offset days as yyyyMMdd; Calendar.add carries across month
     * and year ends, and Locale.US keeps the digits ASCII for the query string.
     */
    fun today(offset: Int = 0): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(
            Calendar.getInstance().also { it.add(Calendar.DAY_OF_MONTH, offset) }.time
        )

    /**
     * Copies each item from SportsEvents.parse into a SportsEvent field by field, using the same
     * key names as the property names.
     */
    fun parse(json: JSONObject, league: String): List<SportsEvent> {
        return SportsEvents.parse(json, league).map {
            SportsEvent(
                id = it.optString("id"),
                name = it.optString("name"),
                league = it.optString("league"),
                home = it.optString("home"),
                away = it.optString("away"),
                homeScore = it.optString("homeScore"),
                awayScore = it.optString("awayScore"),
                state = it.optString("state"),
                status = it.optString("status"),
                date = it.optString("date"),
                image = it.optString("image"),
                homeLogo = it.optString("homeLogo"),
                awayLogo = it.optString("awayLogo")
            )
        }
    }

    suspend fun events(league: SportsLeague, date: String = today(), force: Boolean = false): List<SportsEvent> =
        gate.withLock {
            // Path and date are joined with no separator, as in "basketball/nba" followed by the
            // eight date digits; the fixed date width keeps keys distinct.
            val key = "${league.path}$date"
            val cached = cache[key]
            // Cached scoreboards are reused for 90 seconds unless a refresh is forced
            if (cached != null && !force && System.currentTimeMillis() - cached.first < 90_000) return@withLock cached.second
            // The request runs while the lock is held, so a second caller for the same key waits
            // and then gets the cached list instead of fetching again.
            val result = withContext(Dispatchers.IO) {
                val url = URL("https://site.api.espn.com/apis/site/v2/sports/${league.path}/scoreboard?dates=$date&limit=100")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5_000; readTimeout = 7_000
                    setRequestProperty("User-Agent", "AURAPlayer/0.12")
                }
                try {
                    // A failed fetch throws before the cache is written, so the next call tries
                    // again.
                    if (connection.responseCode != 200) throw IOException("Marcadores no disponibles")
                    val body = connection.inputStream.bufferedReader().use { r -> r.readText() }
                    // The length is checked only after the whole body has been read into memory.
                    if (body.length > 3_000_000) throw IOException("Respuesta demasiado grande")
                    parse(JSONObject(body), league.name)
                } finally {
                    connection.disconnect()
                }
            }
            // The map is emptied all at once instead of evicting old entries, so it never holds
            // more than 31 entries.
            if (cache.size > 30) cache.clear()
            cache[key] = System.currentTimeMillis() to result
            return@withLock result
        }

    suspend fun cover(): SportsCover? {
        // 30 * 60_000 is 1,800,000 ms; this read happens without the mutex, so two concurrent
        // callers can both fetch.
        coverCache?.let { if (System.currentTimeMillis() - it.first < 30 * 60_000) return it.second }
        return withContext(Dispatchers.IO) {
            try {
                val url = URL("https://site.api.espn.com/apis/site/v2/sports/basketball/nba/news?limit=3")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 3_000; readTimeout = 4_000
                }
                try {
                    // A non-200 reply returns null without caching, so the next call polls again.
                    if (connection.responseCode != 200) return@withContext null
                    val json = JSONObject(connection.inputStream.bufferedReader().use { r -> r.readText() })
                    val articles = json.optJSONArray("articles")
                    val count = articles?.length() ?: 0
                    var found: SportsCover? = null
                    for (i in 0 until count) {
                        val article = articles!!.optJSONObject(i) ?: continue
                        // Only the first image of each article is considered; any image whose URL
                        // is not https is skipped, and the loop moves on to the next article.
                        val image = article.optJSONArray("images")?.optJSONObject(0)?.optString("url").orEmpty()
                        if (image.startsWith("https://")) {
                            found = SportsCover(image, article.optString("headline"))
                            break
                        }
                    }
                    // A missing cover is cached too, so the feed is not polled again right away
                    coverCache = System.currentTimeMillis() to found
                    found
                } finally {
                    connection.disconnect()
                }
            } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
        }
    }

    /**
     * supervisorScope keeps one child's failure from cancelling the others, and each child also
     * turns ordinary errors into an empty list.
     */
    suspend fun highlights(): List<SportsEvent> = supervisorScope {
        // first throws NoSuchElementException if no league has that name.
        listOf(leagues[0], leagues.first { it.name == "NBA" }, leagues.first { it.name == "Liga MX" })
            .map { league ->
                async {
                    try {
                        events(league)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        emptyList()
                    }
                }
            }
            .awaitAll().flatten()
            // Live events first, then upcoming ones, then the rest
            .sortedBy { if (it.state == "in") 0 else if (it.state == "pre") 1 else 2 }
            .take(8)
    }
}
