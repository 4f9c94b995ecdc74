/*
 * Fetches a sports agenda, league lists, league countries and team data from the configured
 * backend, and caches them in memory and in the app cache directory. Each public fetch takes a
 * per-key Mutex from locks. It then reuses a memory or disk copy that is younger than its
 * freshness window, or else calls request, which returns parsed JSON or throws IOException. When a
 * network call fails, agenda, leagueCountry and team fall back to the older cached copy if one
 * exists; leagues does not. Cancellation is rethrown rather than turned into a fallback. parse
 * turns agenda JSON into an ArenaSnapshot and is reused by decodeTeam for team event lists.
 */
package com.sysalin.tv.aura

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Strips a fractional-seconds part just before the trailing Z so the strict pattern matches:
 * "...12:00:00.500Z" becomes "...12:00:00Z". It then parses the text as UTC epoch millis. Any text
 * that fails to parse, including blank text, yields 0, which callers treat as an unknown time.
 */
fun arenaTimestamp(value: String): Long = runCatching {
	val cleaned = value.replace(Regex("""\.[0-9]+Z$"""), "Z")
	SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
		timeZone = TimeZone.getTimeZone("UTC")
		isLenient = false
	}.parse(cleaned)?.time ?: 0L
}.getOrDefault(0L)

object ArenaData {
    // Maps the provider's sport keys to Spanish display labels; linkedMapOf keeps the listed order
    // when iterating.
    val sports = linkedMapOf("Soccer" to "Fútbol", "Basketball" to "Baloncesto",
        "American Football" to "Fútbol americano", "Baseball" to "Béisbol",
        "Motorsport" to "Motor", "Ice Hockey" to "Hockey", "Tennis" to "Tenis",
        "Fighting" to "Boxeo / MMA", "Golf" to "Golf", "Cricket" to "Críquet",
        "Rugby" to "Rugby", "Volleyball" to "Voleibol")

    // Agenda snapshots keyed by "day:sport", the same key that cached and agenda build.
    internal val memory = ConcurrentHashMap<String, ArenaSnapshot>()
    // League lists keyed by "sport:country" and paired with their fetch time; they are held only
    // in memory.
    private val leagueLists = ConcurrentHashMap<String, Pair<Long, List<ArenaLeague>>>()
    // Maps a league id to its save time and country, mirroring the arena-league-<id>.json files.
    private val countryCache = ConcurrentHashMap<String, Pair<Long, String>>()
    // One Mutex per resource key, created on first use and never removed. Concurrent callers for
    // the same day, league list, league or team wait for each other instead of issuing duplicate
    // requests.
    private val locks = ConcurrentHashMap<String, Mutex>()
    // Non-letters are removed from the sport, so "American Football" gives
    // arena-agenda-<day>-AmericanFootball.json; a blank sport gives no suffix.
    internal fun file(c: Context, day: String, sport: String = "") =
        File(c.cacheDir, "arena-agenda-$day${if (sport.isBlank()) "" else "-${sport.replace(Regex("[^A-Za-z]"), "")}"}.json")

    // Rejects any provider other than TheSportsDB, and a missing provider counts as TheSportsDB.
    // Entries that are not objects, or whose id is not 1 to 20 digits, are skipped.
    internal fun parse(j: JSONObject, stale: Boolean = false): ArenaSnapshot {
        if (j.optString("provider", "TheSportsDB") != "TheSportsDB") {
            throw IllegalArgumentException("Fuente deportiva retirada")
        }
        val arr = j.optJSONArray("events") ?: JSONArray()
        val events = mutableListOf<ArenaEvent>()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val id = e.optString("id")
            if (!id.matches(Regex("[0-9]{1,20}"))) continue
            val ch = e.optJSONArray("channels") ?: JSONArray()
            val channels = mutableListOf<ArenaChannel>()
            // Channel entries that are not objects are dropped.
            for (k in 0 until ch.length()) ch.optJSONObject(k)?.let { channels += ArenaChannel(it.optString("name"), it.optString("country")) }
            events += ArenaEvent(
                id, field(e, "name"), field(e, "league"), field(e, "leagueId"), field(e, "sport"), field(e, "home"), field(e, "away"),
                field(e, "homeId"), field(e, "awayId"), field(e, "homeScore"),
                field(e, "awayScore"), field(e, "state"), field(e, "status"), field(e, "date"), field(e, "image"),
                field(e, "homeLogo"), field(e, "awayLogo"), field(e, "venue"), channels, field(e, "leagueCountry"),
                field(e, "progress"), e.optBoolean("liveData"), field(e, "scoreUpdatedAt")
            )
        }
        // Duplicate ids keep their first occurrence. The fetch time comes from updatedAt when it
        // parses to a positive value, else from savedAt (0 if absent). refreshSeconds defaults to
        // 30 and is clamped, so 5 becomes 15 and 300 becomes 120.
        return ArenaSnapshot(
            events.distinctBy { it.id },
            j.optString("updatedAt").let { text -> arenaTimestamp(text).takeIf { it > 0L } }
                ?: j.optLong("savedAt"),
            j.optBoolean("partial"), stale, j.optString("date"), j.optBoolean("liveUpdated"),
            j.optString("provider", "TheSportsDB"),
            j.optInt("refreshSeconds", 30).coerceIn(15, 120),
            j.optString("providerWarning")
        )
    }

    // A value read as the text "null" becomes an empty string, as does a missing key.
    private fun field(e: JSONObject, name: String): String = e.optString(name).takeUnless { it == "null" }.orEmpty()

    // Memory is checked first; otherwise the disk file is parsed and stored in memory. A missing,
    // corrupt or rejected file returns null instead of throwing.
    suspend fun cached(c: Context, day: String, sport: String = ""): ArenaSnapshot? = withContext(Dispatchers.IO) {
        val key = "$day:$sport"
        memory[key] ?: runCatching { parse(JSONObject(file(c, day, sport).readText())) }.getOrNull()?.also { memory[key] = it }
    }

    private suspend fun request(path: String): JSONObject = withContext(Dispatchers.IO) {
        // Trailing slashes on the backend URL are trimmed so the path gets exactly one separator.
        val url = URL(ArenaConfig.backendUrl().trimEnd('/') + "/api/sports/$path")
        (url.openConnection() as HttpURLConnection).run {
            connectTimeout = 12_000; readTimeout = 20_000; setRequestProperty("Accept", "application/json")
            val code = responseCode
            // Non-2xx responses read errorStream so the backend's JSON error can be surfaced;
            // inputStream is used when there is no error stream.
            val stream = if (code in 200..299) inputStream else errorStream ?: inputStream
            val body = stream.bufferedReader().use { it.readText() }
            // A body starting with "<" is treated as an HTML page from a server that lacks this
            // API.
            if (body.startsWith("<")) throw IOException("Actualiza el servidor de Deportes para activar esta función.")
            val json = JSONObject(body)
            // A non-2xx response throws with the backend's error field, or with
            // BACKEND_HTTP_<code>, for example BACKEND_HTTP_502.
            if (code !in 200..299) throw IOException(json.optString("error", "BACKEND_HTTP_$code"))
            json
        }
    }

    suspend fun agenda(
        c: Context, day: String, force: Boolean = false, sport: String = ""
    ): ArenaSnapshot? {
        // Uses the same key as memory, so reads and refreshes of one day and sport run one at a
        // time.
        val lock = locks.getOrPut("$day:$sport") { Mutex() }
        lock.withLock {
            val old = cached(c, day, sport)
            // Without force, a snapshot younger than refreshSeconds is reused; with 30, it lasts
            // 30000 ms after its fetch time.
            if (!force && old != null && System.currentTimeMillis() - old.fetched < old.refreshSeconds * 1000L) return old
            return try {
                // The request sends only the date; the sport affects only the cache key and the
                // file name.
                val json = request("agenda?date=$day")
                val snapshot = withContext(Dispatchers.Default) { buildAgendaSnapshot(json) }
                withContext(Dispatchers.IO) { writeAgendaCache(c, day, sport, json) }
                memory["$day:$sport"] = snapshot
                snapshot
            } catch (error: CancellationException) {
                // Rethrown so that a cancelled coroutine is not turned into a stale fallback.
                throw error
            } catch (error: Exception) {
                // A failed refresh falls back to the cached snapshot, marked as stale.
                old?.copy(stale = true) ?: throw error
            }
        }
    }

    suspend fun leagues(sport: String = "", country: String = ""): List<ArenaLeague> =
        locks.getOrPut("leagues:$sport:$country") { Mutex() }.withLock {
            val key = "$sport:$country"
            // A list is reused for 24 hours (86_400_000 ms) after its fetch.
            leagueLists[key]?.takeIf { System.currentTimeMillis() - it.first < 86_400_000L }?.let {
                return it.second
            }
            // Without a country no query is sent; with a country, a blank sport is sent as Soccer.
            val query = if (country.isBlank()) "" else {
                "?country=${URLEncoder.encode(country, "UTF-8")}&sport=" +
                    URLEncoder.encode(sport.ifBlank { "Soccer" }, "UTF-8")
            }
            val json = request("leagues$query")
            // A response that does not echo the requested country is reported as an outdated
            // server.
            if (country.isNotBlank() && json.optString("country") != country) {
                throw IOException("Actualiza el servidor de Deportes para consultar ligas por país.")
            }
            // A response with no leagues array is an error and is not cached.
            val rows = json.optJSONArray("leagues") ?: throw IOException("No se pudo cargar la lista de ligas.")
            withContext(Dispatchers.Default) { parseLeagues(rows, sport) }.also {
                leagueLists[key] = System.currentTimeMillis() to it
            }
        }

    suspend fun leagueCountry(c: Context, id: String): String? {
        // Ids must be 1 to 20 digits with no leading zero; anything else returns null before any
        // lock or request.
        if (!id.matches(Regex("[1-9][0-9]{0,19}"))) return null
        locks.getOrPut("league:$id") { Mutex() }.withLock {
            val file = File(c.cacheDir, "arena-league-$id.json")
            val old = countryCache[id]
                ?: withContext(Dispatchers.IO) {
                    if (!file.isFile) null
                    else runCatching {
                        val root = JSONObject(file.readText())
                        // A file without savedAt counts as no cache, and a corrupt file also
                        // yields null.
                        root.optLong("savedAt").takeIf { root.has("savedAt") }
                            ?.let { it to root.optString("country").take(100) }
                    }.getOrNull()
                }
            // A copy younger than 24 hours is returned and put back into memory, which also fills
            // memory from disk.
            if (old != null && System.currentTimeMillis() - old.first < 86_400_000L) {
                countryCache[id] = old
                return old.second
            }
            return try {
                // A missing league object or a mismatched id returns the older country, even a
                // stale one, without updating either cache.
                val json = request("league?id=$id").optJSONObject("league") ?: return old?.second
                if (json.optString("id") != id) return old?.second
                // The country is capped at 100 characters, then stored in memory and written to
                // disk with its save time.
                json.optString("country").take(100).also {
                    val saved = System.currentTimeMillis() to it
                    countryCache[id] = saved
                    withContext(Dispatchers.IO) {
                        file.writeText(JSONObject().put("savedAt", saved.first).put("country", it).toString())
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any failure, including a failed disk write, falls back to the older country or
                // null.
                old?.second
            }
        }
    }

    suspend fun team(c: Context, id: String, force: Boolean = false): ArenaTeam? {
        // Same id rule as leagueCountry: invalid ids return null without a request.
        if (!id.matches(Regex("[1-9][0-9]{0,19}"))) return null
        locks.getOrPut("team:$id") { Mutex() }.withLock {
            val file = File(c.cacheDir, "arena-team-$id.json")
            val old = withContext(Dispatchers.IO) {
                file.takeIf { it.isFile }
                    ?.readText()?.let { runCatching { JSONObject(it) }.getOrNull() }
            }
            // Team data is fresh for 5 minutes after the savedAt that saveTeamCache stamps.
            if (!force && old != null && System.currentTimeMillis() - old.optLong("savedAt") < 300_000L) {
                return decodeTeam(id, old)
            }
            return try {
                val json = request("team?id=$id")
                // A response that decodes is saved with a new savedAt. A response that does not
                // decode falls back to the old file's data without overwriting it. saveTeamCache
                // returns a Result, so a failed write never reaches the catch.
                decodeTeam(id, json)?.also { withContext(Dispatchers.IO) { saveTeamCache(file, json) } }
                    ?: old?.let { decodeTeam(id, it) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                old?.let { decodeTeam(id, it) }
            }
        }
    }

    // Returns null unless root holds a team object whose id equals the requested id. Events go
    // through parse, so its provider check and id filtering apply here too.
    private fun decodeTeam(id: String, root: JSONObject): ArenaTeam? {
        val team = root.optJSONObject("team") ?: return null
        if (team.optString("id") != id) return null
        return ArenaTeam(
            id, team.clean("name"), team.clean("logo"), team.clean("badge"), parse(root).events
        )
    }

    // Offsets 0, 1 and -1 are always included. A search, or the tab Próximos or Mis equipos, adds
    // 2 through 8 for 10 days; other tabs get the empty range 2..1 and only 3 days. Each day is
    // taken at local noon and formatted as a UTC date.
    fun window(tab: String, search: Boolean): List<String> = (listOf(0, 1, -1) + (2..(if (search || tab == "Próximos" || tab == "Mis equipos") 8 else 1))).distinct().map {
        Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, it); set(Calendar.HOUR_OF_DAY, 12) }
            .let { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(it.time) }
    }.distinct()

    fun days(offset: Int = 0): List<String> {
        // Yields the days before, at and after offset by adding multiples of 24 hours to local
        // noon and formatting in UTC; distinct drops repeated dates.
        val base = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset); set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis
        return listOf(-1, 0, 1).map { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(base + it * 86_400_000L)) }.distinct()
    }

    // Formats in the device time zone, unlike window and days, which format in UTC.
    fun today(offset: Int = 0): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
        Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.time
    )
}
