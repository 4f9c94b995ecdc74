/*
 * Resolves an English title, an optional poster URL and a TMDB id for catalog movies and series,
 * and serves them from a shared map keyed by type and title. fetch checks that map first, then
 * checks it again under a permit, then reads a per-key JSON file, and only then calls the TMDB
 * search and details endpoints. Results go back into the map and the file. cached and
 * matchingNames read only the map, and revision rises on each stored success so readers can tell
 * when results may have changed. Disk caching needs init to run first; until then fetch works from
 * memory alone.
 */
package com.sysalin.tv.aura

import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/**
 * English-title editions looked up from TMDB's en-US locale.
 *
 * Synchronous readers (the search filter) only see the in-memory cache.
 * Network lookups run on the IO dispatcher, wait for remote motion to be idle
 * and are limited to three at a time. Found editions are kept in memory and on
 * disk for 30 days; failed lookups are remembered in memory for five minutes.
 */
object EnglishEditions {
    /**
     * Stays null until init runs, and while it is null fetch neither reads nor writes files.
     */
    @Volatile private var directory: File? = null
    private val gate = Semaphore(3)
    private val cacheRevision = AtomicLong()
    val revision: Long get() = cacheRevision.get()
    private const val SUCCESS_TTL_MS = 30L * 24 * 60 * 60 * 1000
    private const val FAILURE_TTL_MS = 5L * 60 * 1000
    /**
     * Each value pairs the store time in milliseconds with the edition, or with null for a failed
     * lookup.
     */
    private val cache = ConcurrentHashMap<String, Pair<Long, EnglishEdition?>>()

    fun init(context: Context) {
        if (directory == null) directory = File(context.applicationContext.filesDir, "english-editions-v1")
    }

    /**
     * matchingNames splits at the first colon, so "movies:Alien: Covenant" gives type "movies" and
     * title "Alien: Covenant".
     */
    private fun key(item: AuraCatalog.Item): String = "${item.type}:${item.title}"

    /**
     * Gives 64 hex characters, so titles with slashes or other odd characters still map to valid
     * file names.
     */
    private fun filename(key: String): String = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * Ignores age, and returns null both for a missing entry and for a remembered failure.
     */
    fun cached(item: AuraCatalog.Item): EnglishEdition? = cache[key(item)]?.second

    /**
     * Memory-only lookup: maps each item type to the titles whose cached
     * English title matches the query.
     */
    fun matchingNames(query: String): Map<String, Set<String>> {
        val q = SearchTextPolicy.query(query)
        if (q.empty()) return emptyMap()
        val result = linkedMapOf<String, MutableSet<String>>()
        cache.forEach { (k, value) ->
            val title = value.second?.title ?: return@forEach
            if (!q.matches(title)) return@forEach
            val colon = k.indexOf(':')
            // A colon at index 0 would mean an empty type, so such keys are skipped.
            if (colon <= 0) return@forEach
            result.getOrPut(k.substring(0, colon)) { linkedSetOf() } += k.substring(colon + 1)
        }
        return result
    }

    /** Background-only: reads memory/disk before spending network budget. */
    suspend fun fetch(item: AuraCatalog.Item, knownId: String = ""): EnglishEdition? = withContext(Dispatchers.IO) {
        // Anything else returns null at once and leaves the cache untouched.
        if (item.type !in listOf("movies", "series") || item.seriesId.isNotEmpty() || !TmdbMetadata.configured()) return@withContext null
        RemoteMotion.awaitIdle()
        val key = key(item)
        val now = System.currentTimeMillis()
        val fresh = memory(key, now, knownId)
        if (fresh.first) return@withContext fresh.second
        gate.withPermit {
            // Another coroutine may have stored this key while we waited for the permit, so the
            // map is checked again before any disk or network work.
            memory(key, now, knownId).let { if (it.first) return@withContext it.second }
            val file = directory?.let { File(it, "${filename(key)}.json") }
            try {
                // File age comes from its modification time, so a file older than 30 days is
                // ignored and fetched again.
                val saved = file?.takeIf { it.isFile && now - it.lastModified() < SUCCESS_TTL_MS }
                    ?.readText()?.let(::JSONObject)
                if (saved != null) {
                    val disk = EnglishEdition(
                        saved.getString("title"),
                        saved.optString("poster").takeIf { it.startsWith("https://image.tmdb.org/") },
                        saved.getString("id"),
                    )
                    // If the saved id differs from knownId, the file is passed over and a network
                    // lookup follows.
                    if (knownId.isEmpty() || disk.id == knownId) {
                        cache[key] = now to disk
                        cacheRevision.incrementAndGet()
                        return@withContext disk
                    }
                }
                val kind = if (item.type == "series") "tv" else "movie"
                // Only a positive decimal with no leading zero is used directly, so "", "0" and
                // "0123" fall through to a title search.
                val tmdbId = knownId.ifBlank { item.tmdbId }.takeIf { it.matches(Regex("[1-9][0-9]*")) }
                    ?: run {
                        val title = TmdbMetadata.clean(item.title)
                        // A title such as "Heat (1995)" keeps only results whose release or
                        // first-air date starts with "1995".
                        val year = Regex("""\((19\d{2}|20\d{2})\)""").find(item.title)?.groupValues?.get(1)
                        val results = TmdbMetadata.get("search/$kind?query=${URLEncoder.encode(title, "UTF-8")}&include_adult=false")
                            .optJSONArray("results")
                        val matches = (0 until (results?.length() ?: 0)).mapNotNull { results?.optJSONObject(it) }
                            .filter { result ->
                                listOf("title", "name", "original_title", "original_name").any { field ->
                                    TmdbMetadata.normalized(result.optString(field)) == TmdbMetadata.normalized(title)
                                } && (year == null || result.optString(if (kind == "tv") "first_air_date" else "release_date")
                                    .startsWith(year))
                            }
                        // Zero matches, or two or more, count as a failure and are remembered for
                        // five minutes.
                        if (matches.size != 1) {
                            cache[key] = now to null
                            return@withContext null
                        }
                        matches.single().getString("id")
                    }
                val details = TmdbMetadata.get("$kind/$tmdbId", "en-US")
                val title = details.optString(if (kind == "tv") "name" else "title").trim()
                    .takeUnless { it.isBlank() || it == "null" } ?: return@withContext null
                val poster = details.optString("poster_path")
                    .takeIf { it.matches(Regex("/[a-zA-Z0-9_-]+\\.(jpg|png)")) }
                    ?.let { "https://image.tmdb.org/t/p/w500$it" }
                EnglishEdition(title, poster, tmdbId).also {
                    // ConcurrentHashMap has no insertion order, so whichever key iteration yields
                    // first is the one removed.
                    if (cache.size > 512) cache.keys.firstOrNull()?.let(cache::remove)
                    cache[key] = now to it
                    cacheRevision.incrementAndGet()
                    file?.let { target ->
                        // Best-effort disk write; any failure is ignored.
                        runCatching {
                            target.parentFile?.mkdirs()
                            // Writing to a temporary file in the same directory and renaming it
                            // keeps readers from seeing a half-written file.
                            val temporary = File.createTempFile("english-", ".tmp", target.parentFile)
                            try {
                                temporary.writeText(JSONObject()
                                    .put("id", tmdbId).put("title", it.title)
                                    .put("poster", it.poster.orEmpty()).toString())
                                temporary.renameTo(target)
                            } finally {
                                // After a successful rename the temporary file no longer exists;
                                // after a failed one, this removes the leftover.
                                temporary.delete()
                            }
                            // Once there are more than 600 files, the 100 with the oldest
                            // modification times are deleted.
                            target.parentFile?.listFiles()?.takeIf { it.size > 600 }
                                ?.sortedBy { it.lastModified() }?.take(100)?.forEach { it.delete() }
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not recorded as a failed lookup.
                throw error
            } catch (_: Exception) {
                // Any network, parse or missing-field error is remembered as a failure for five
                // minutes.
                cache[key] = now to null
                null
            }
        }
    }

    /**
     * Returns whether the entry can be used, plus its value. An entry is unusable when it is
     * missing, expired, or when knownId is set and does not match. A failure stored at t is still
     * fresh at t+299999 ms and stale at t+300000 ms, and with a non-empty knownId it is never
     * fresh.
     */
    private fun memory(key: String, now: Long, knownId: String): Pair<Boolean, EnglishEdition?> {
        val cached = cache[key] ?: return false to null
        val ttl = if (cached.second == null) FAILURE_TTL_MS else SUCCESS_TTL_MS
        val fresh = now - cached.first < ttl &&
            (knownId.isEmpty() || cached.second?.id == knownId)
        return fresh to cached.second
    }
}
