/*
 * Resolves a logo image URL for catalog items and flags series premieres from a bundled JSON
 * asset. The asset is parsed once into an Index of ids and normalized names that all threads
 * share. logo checks an in-memory LRU cache, then shared preferences, then a remote logo endpoint
 * under a per-bucket mutex and a three-permit semaphore, and falls back to MediaBranding.
 * catalogLogo instead derives the URL from the repository presentation. Both store only URLs with
 * the TMDB image prefix, in the cache and in preferences under the same identity key, and warm
 * preloads images for up to 18 movie or series items.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.util.LruCache
import coil3.request.ImageRequest
import coil3.size.Scale
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object SeriesArtwork {
    private val tags = Regex("(?i)^\\s*(?:(?:EN|ENG|ENGLISH|USA|US|UK|4K|HD|FHD)\\s*[|:·★☆⭐-]\\uFE0F?\\s*)+")
    /**
     * Removes one trailing marker, such as "S02E05", "season 3" or a year from 19xx or 20xx, so
     * "Show S02E05" gives "Show".
     */
    private val suffix = Regex("(?i)\\s+(?:S\\d{1,2}(?:E\\d{1,3})?|season\\s+\\d+|(?:19|20)\\d{2})\\s*$")

    private data class Index(val ids: Set<String>, val names: Map<String, String>)

    /**
     * Volatile so other threads see the Index published by the synchronized block when they take
     * the unsynchronized fast path.
     */
    @Volatile
    private var index: Index? = null

    private val cache = LruCache<String, String>(800)
    private val gate = Semaphore(3)
    /**
     * gate caps concurrent remote lookups at three; detailsGate caps catalogLogo at two.
     */
    private val detailsGate = Semaphore(2)
    // One lock per hash bucket so the same title is never looked up twice at once
    private val locks = Array(64) { Mutex() }

    /**
     * Tags are stripped before clean runs, and the suffix is removed after it.
     */
    private fun title(value: String) = TmdbMetadata.clean(value.replace(tags, "")).replace(suffix, "").trim()
    private fun key(value: String) = TmdbMetadata.normalized(title(value))

    /**
     * Double-checked initialization reads the asset at most once. Each row's first element is the
     * id and the remaining elements are names.
     */
    private fun index(context: Context): Index {
        index?.let { return it }
        synchronized(this) {
            index?.let { return it }
            val rows = JSONArray(context.assets.open("series-premieres-2026.json").bufferedReader().use { it.readText() })
            val ids = HashSet<String>()
            val names = HashMap<String, String>()
            for (index in 0 until rows.length()) {
                val row = rows.getJSONArray(index)
                val tmdbId = row.getString(0)
                ids += tmdbId
                for (nameIndex in 1 until row.length()) {
                    val name = key(row.getString(nameIndex))
                    if (name.isEmpty()) continue
                    // A name shared by different ids is ambiguous and maps to an empty id
                    names[name] = if (names[name] != null && names[name] != tmdbId) "" else tmdbId
                }
            }
            return Index(ids, names).also { index = it }
        }
    }

    /**
     * An item with an id matches by id only. Otherwise its normalized title must map to a
     * non-empty id, so ambiguous names never count.
     */
    fun isPremiere(context: Context, item: AuraCatalog.Item) = index(context).let {
        if (item.tmdbId.isNotBlank()) item.tmdbId in it.ids else it.names[key(item.title)]?.isNotBlank() == true
    }

    /**
     * Includes the release date, so the same title with different dates is cached separately. The
     * same key is used in preferences.
     */
    private fun identity(item: AuraCatalog.Item) = "${item.type}:${item.tmdbId}:${item.title}|${item.releaseDate.orEmpty()}"
    fun cached(item: AuraCatalog.Item?) = item?.let { cache[identity(it)] }.orEmpty()

    fun request(context: Context, url: String) =
        ImageRequest.Builder(context).data(url).size(500, 180).scale(Scale.FIT).build()

    suspend fun warm(context: Context, items: List<AuraCatalog.Item>): List<Unit> = coroutineScope {
        items.filter { it.type == "movies" || it.type == "series" }.take(18).map { item ->
            async {
                val url = logo(context, item)
                if (url.isNotBlank()) PosterImages.loader(context).execute(request(context, url))
            }
        }.awaitAll()
    }

    suspend fun catalogLogo(context: Context, item: AuraCatalog.Item, repo: AuraRepository) =
        detailsGate.withPermit {
            // Cancellation is rethrown to keep structured concurrency; any other failure yields an
            // empty string.
            cached(item).takeIf { it.isNotBlank() } ?: try {
                MediaBranding.logo(repo.presentation(item))
                    ?.takeIf { it.startsWith("https://image.tmdb.org/t/p/") }
                    ?.also {
                        val key = identity(item)
                        cache.put(key, it)
                        context.getSharedPreferences("title-logo-urls-v1", 0).edit().putString(key, it).apply()
                    }.orEmpty()
            } catch (error: CancellationException) { throw error } catch (error: Exception) { "" }
        }

    suspend fun logo(context: Context, item: AuraCatalog.Item) = withContext(Dispatchers.IO) {
        val key = identity(item)
        cache[key]?.let { return@withContext it }
        // Masking the sign bit keeps the bucket in 0..63 for negative hash codes. The cache is
        // rechecked inside because another coroutine may have finished the lookup.
        locks[(key.hashCode() and Int.MAX_VALUE) % locks.size].withLock {
            cache[key]?.let { return@withLock it }
            val preferences = context.getSharedPreferences("title-logo-urls-v1", 0)
            preferences.getString(key, null)?.let { cache.put(key, it); return@withLock it }
            var value = ""
            val movie = item.type == "movies"
            // Movies lose only their tags, while series also lose a season or year suffix.
            val query = if (movie) TmdbMetadata.clean(item.title.replace(tags, "")) else title(item.title)
            // A series without an id falls back to the name index; ambiguous names give an empty
            // id.
            val tmdb = item.tmdbId.ifBlank { if (movie) "" else index(context).names[key(item.title)].orEmpty() }
            gate.withPermit {
                // For example, "2019-05-01" gives "2019"; dates that do not start with 1xxx or
                // 2xxx give an empty year.
                val year = item.releaseDate.orEmpty().take(4).takeIf { it.matches(Regex("[12]\\d{3}")) }.orEmpty()
                val encoded = URLEncoder.encode(query, "UTF-8")
                val authority = "https://logo-service.example".trimEnd('/')
                val path = if (movie) "/movie-logo" else "/series-logo"
                val url = URL("$authority$path?id=$tmdb&query=$encoded&year=$year")
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 4500
                    connection.readTimeout = 12000
                    connection.instanceFollowRedirects = false
                    if (connection.responseCode == HttpURLConnection.HTTP_OK)
                        value = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optString("logo")
                    if (!value.startsWith("https://image.tmdb.org/t/p/"))
                        value = MediaBranding.logo(TmdbMetadata.enrich(item, JSONObject()))
                    if (value.startsWith("https://image.tmdb.org/t/p/")) cache.put(key, value)
                    if (value.startsWith("https://image.tmdb.org/t/p/")) preferences.edit().putString(key, value).apply()
                } catch (error: IOException) { value = "" } catch (error: JSONException) { value = "" } finally { connection.disconnect() }
            }
            value
        }
    }
}
