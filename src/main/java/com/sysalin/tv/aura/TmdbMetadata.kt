/*
 * Fetches movie and series metadata through a remote worker and merges logos, English titles,
 * trailers, plot, cast, genres, dates, runtime and rating into copies of provider JSON. Most
 * lookups go through get, which checks a 96-entry, access-ordered cache with one-hour freshness
 * before making an HTTP request, and stores each parsed response. The suspending entry points move
 * blocking work to Dispatchers.IO. withTrailer and enrich also wrap it in a timeout and hand back
 * their untouched input on timeout or failure, while still rethrowing cancellation. publicArtwork
 * runs at most three at a time behind a shared semaphore.
 */
package com.sysalin.tv.aura

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.text.Normalizer
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

object TmdbMetadata {
    // TMDB metadata is served by the AURA worker.
    private const val BaseUrl = "https://aura-metadata.example"
    private const val TmdbApiKey = ""

    /**
     * The access-ordered LinkedHashMap moves each read entry to the end, so removeEldestEntry
     * evicts the least recently used entry once a 97th key is added. Keys are "language:path" and
     * values pair the store time with the parsed JSON. The map itself is not thread-safe, so every
     * access in get is synchronized on it.
     */
    private val cache = object : LinkedHashMap<String, Pair<Long, JSONObject>>(96, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, JSONObject>>?) = size > 96
    }

    /**
     * withTrailer and enrich return their input unchanged when this is false.
     */
    fun configured(): Boolean = BaseUrl.startsWith("https://") || TmdbApiKey.isNotBlank()

    /**
     * Tries each language in order and returns the first non-empty selection that
     * MediaBranding.selectTrailers makes from the response's results array. Exceptions from get
     * propagate to the caller.
     */
    private fun trailerKeys(path: String): List<String> {
        for (lang in listOf("", "", "")) {
            val videos = get(path, lang).optJSONArray("results")
            val keys = MediaBranding.selectTrailers(videos)
            if (keys.isNotEmpty()) return keys
        }
        return emptyList()
    }

    suspend fun withTrailer(item: AuraCatalog.Item, base: JSONObject): JSONObject {
        if (base.optJSONObject("info")?.optBoolean("_trailers_checked") == true) {
            return base
        }
        if (!configured()) {
            return base
        }
        // The id must be a positive decimal with no leading zero. When info is absent the id is
        // empty and fails this test, which is why getJSONObject("info") below cannot throw.
        val id = base.optJSONObject("info")?.optString("").orEmpty()
        if (!id.matches(Regex("[1-9][0-9]*"))) {
            return base
        }
        // After 12 seconds withTimeoutOrNull yields null and the caller gets base back.
        return withTimeoutOrNull(12_000) { withContext(Dispatchers.IO) {
            try {
                val keys = trailerKeys("${if (item.type == "series") "" else "movie"}/$id/videos")
                // The toString round trip builds a separate object, so base is never mutated.
                JSONObject(base.toString()).apply {
                    getJSONObject("info").run {
                        // The flag is set even when no keys are found, so later calls return at
                        // the first check without another request.
                        put("_trailers_checked", true)
                        if (keys.isNotEmpty()) put("_trailer_youtube", keys.first()).put("_trailer_candidates", JSONArray(keys))
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                base
            }
        } } ?: base
    }

    /**
     * The language and path together form the cache key. force skips the cache read but still
     * refreshes the cache entry.
     */
    internal fun get(path: String, language: String = "", force: Boolean = false, connectMs: Int = 1_800, readMs: Int = 2_300): JSONObject {
        val key = "$language:$path"
        if (!force) {
            // An entry stored at time t is served until t+3,599,999 ms. At t+3,600,000 a new
            // request is made.
            synchronized(cache) { cache[key]?.takeIf { System.currentTimeMillis() - it.first < 3_600_000 }?.second }?.let { return it }
        }
        // Requests go through the worker's discovery route
        val workerUrl = buildString {
            append(BaseUrl.trimEnd('/'))
            append("/discovery?route=")
            append(URLEncoder.encode(path, "UTF-8"))
            append("&language=")
            append(URLEncoder.encode(language, "UTF-8"))
        }
        val connection = URL(workerUrl).openConnection() as HttpURLConnection
        // The timeouts have fixed floors. For example, the defaults of 1,800 and 2,300 become
        // 4,000 and 7,500 ms, and readMs 5,000 still becomes 7,500.
        connection.connectTimeout = max(4_000, connectMs)
        connection.readTimeout = max(7_500, readMs)
        // With redirects disabled, a 3xx reply fails the 200 check and throws.
        connection.instanceFollowRedirects = false
        try {
            if (connection.responseCode != 200) throw IOException("Metadata unavailable")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            if (body.length > 3_000_000) throw IOException()
            // Only a body that parses as JSON is cached, so failures are retried on the next call.
            return JSONObject(body).also { synchronized(cache) { cache[key] = System.currentTimeMillis() to it } }
        } finally { connection.disconnect() }
    }

    suspend fun enrich(item: AuraCatalog.Item, provider: JSONObject): JSONObject {
        // Any item type other than movies or series returns the provider object as is.
        if (!configured() || item.type !in listOf("movies", "series")) return provider
        return withTimeoutOrNull(10_000) { withContext(Dispatchers.IO) { try {
            val info = provider.optJSONObject("info")
            val mediaPath = if (item.type == "series") "" else "movie"
            // Takes the first of two info fields and item.tmdbId that is a positive integer, or an
            // empty id if none qualifies.
            var id = listOf(info?.optString(""), info?.optString(""), item.tmdbId)
                .firstOrNull { it?.matches(Regex("[1-9][0-9]*")) == true }.orEmpty()
            // With an https base URL, a single worker metadata request replaces the
            // search-and-details path below.
            val details = if (BaseUrl.startsWith("https://")) {
                val name = info?.optString("name").orEmpty().ifBlank { item.title }
                val search = clean(name.replace(Regex(""), "")).replace(Regex(""), "").trim()
                val year = Regex("").find(item.title)?.value.orEmpty()
                val workerUrl = "${BaseUrl.trimEnd('/')}/metadata?type=$mediaPath$id&query=${URLEncoder.encode(search, "UTF-8")}&year=$year"
                val c = URL(workerUrl).openConnection() as HttpURLConnection
                // These timeouts are used as given, without the floors that get applies.
                c.connectTimeout = 2_200; c.readTimeout = 7_400; c.instanceFollowRedirects = false
                // A non-200 reply throws from check and ends in the catch that returns provider.
                // This response bypasses the cache.
                try { check(c.responseCode == 200); JSONObject(c.inputStream.bufferedReader().use { it.readText() }) } finally { c.disconnect() }
            } else {
                if (id.isEmpty()) {
                    val search = clean(item.title)
                    val year = Regex("").find(item.title)?.value.orEmpty()
                    val results = get("search/$mediaPath?query=${URLEncoder.encode(search, "UTF-8")}&include_adult=false")
                        .optJSONArray("results") ?: return@withContext provider
                    // A row is kept when any of its four title fields normalizes to the same text
                    // as the search. When a year was found, the row's first-air or release date
                    // must also start with it.
                    val matches = (0 until results.length()).mapNotNull(results::optJSONObject).filter { row ->
                        val titles = listOf("title", "name", "original_title", "original_name").map(row::optString)
                        titles.any { normalized(it) == normalized(search) } &&
                            (year.isEmpty() || row.optString(if (mediaPath == "") "first_air_date" else "release_date").startsWith(year))
                    }
                    // Zero or several matches leave the provider untouched rather than guessing
                    // between candidates.
                    if (matches.size != 1) return@withContext provider
                    id = matches.first().optString("")
                }
                get("$mediaPath/$id?append_to_response=credits,images,videos&include_image_language=en,null")
            }
            JSONObject(provider.toString()).apply {
                // If the provider lacks an info object, one is created on the copy.
                val target = optJSONObject("info") ?: JSONObject().also { put("info", it) }
                // Series are marked as logo-checked whether or not a logo is found below.
                if (mediaPath == "") target.put("_series_logo_checked", true)
                MediaBranding.selectLogo(details.optJSONObject("images")?.optJSONArray("logos")).takeIf { it.isNotBlank() }?.let {
                    target.put("_title_logo", it)
                }
                // Falls back to an id read from details when no id was resolved earlier.
                val factId = id.ifEmpty { details.optString("").takeIf { it.matches(Regex("[1-9][0-9]*")) }.orEmpty() }
                details.optString(if (mediaPath == "") "name" else "title").takeIf { it.isNotBlank() }?.let { target.put("_english_title", it) }
                val tmdbTrailers = MediaBranding.selectTrailers(details.optJSONObject("videos")?.optJSONArray("results"))
                if (tmdbTrailers.isNotEmpty()) target.put("_trailer_youtube", tmdbTrailers.first()).put("_trailer_candidates", JSONArray(tmdbTrailers))
                details.optString("overview", details.optString("plot")).takeIf { it.isNotBlank() }?.let { target.put("plot", it) }
                // Skips the literal text "null" as well as blanks.
                details.optString("backdrop_path").takeIf { it.isNotBlank() && it != "null" }?.let { target.put("backdrop_path", it) }
                (details.optJSONObject("credits")?.optJSONArray("cast") ?: details.optJSONArray("cast"))?.let { target.put("cast", it) }
                details.optJSONArray("genres")?.let { genres ->
                    target.put("_genre_ids", JSONArray((0 until genres.length()).mapNotNull { genres.optJSONObject(it)?.optInt("")?.takeIf { it > 0 } }))
                    target.put("genre", (0 until genres.length()).mapNotNull { genres.optJSONObject(it)?.optString("name") }.joinToString(""))
                }
                details.optString(if (mediaPath == "") "first_air_date" else "release_date").takeIf { it.isNotBlank() }?.let { target.put("releasedate", it) }
                // A runtime of 118 becomes "118 min". Zero or a missing runtime leaves duration as
                // it was.
                details.optInt("runtime").takeIf { it > 0 }?.let { target.put("duration", "$it min") }
                // Unlike withTrailer, the checked flag is set only when trailers were found, so a
                // later withTrailer call can still look for videos.
                if (tmdbTrailers.isNotEmpty()) {
                    target.put("_trailers_checked", true)
                }
                // vote_average falls back to 0.0 when details lack it.
                target.put("", factId).put("vote_average", details.optDouble("vote_average", 0.0)).put("_metadata_source", "")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            provider
        } } } ?: provider
    }

    /** Checks that the item's TMDB poster file is among the row's TMDB posters. */
    internal suspend fun posterConfirms(row: JSONObject, item: AuraCatalog.Item): Boolean = withContext(Dispatchers.IO) {
        // Returns false when the art URI does not parse, is not hosted on image.tmdb.org, or has
        // no file name.
        val uri = try { URI(item.art) } catch (e: Exception) { return@withContext false }
        if (uri.host != "image.tmdb.org") return@withContext false
        val file = uri.path.substringAfterLast('/').takeIf(String::isNotBlank) ?: return@withContext false
        // The row's type is reduced to either "series" or "movie".
        val type = TmdbCatalogIndex.type(row, "movie").takeIf { it == "series" } ?: "movie"
        // Failures from get are not caught here and reach the caller.
        val response = get("${if (type == "series") "" else "movie"}/${row.optLong("")}/images", connectMs = 3_000, readMs = 4_000)
        val posters = response.optJSONArray("posters")
        (0 until (posters?.length() ?: 0)).any {
            // For an art path ending in abc.jpg, a poster matches only if its file_path is exactly
            // "/abc.jpg".
            posters?.optJSONObject(it)?.optString("file_path") == "/$file"
        }
    }

    /** Merges TMDB alternative titles and translations into the row's search names. */
    internal suspend fun searchAliases(row: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val tmdbId = row.optLong(""); val type = TmdbCatalogIndex.type(row, "movie")
        // Throws IllegalArgumentException for a non-positive id or any type other than movies or
        // series.
        require(tmdbId > 0L && type in listOf("movies", "series"))
        val path = (if (type == "series") "" else "movie") +
            "/$tmdbId?append_to_response=alternative_titles,translations"
        // The row and the fetched details are passed together to TmdbSearchNames.merge.
        TmdbSearchNames.merge(row, get(path, connectMs = 3_000, readMs = 4_000))
    }

    /** Fetches the title logo and English title for one catalog row, at most three requests at a time. */
    internal suspend fun publicArtwork(row: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val tmdbId = row.optLong(""); val type = TmdbCatalogIndex.type(row, "movie")
        require(tmdbId > 0L && type in listOf("movies", "series"))
        // The permit is acquired after validation, so rejected rows never wait. The finally block
        // releases it even when get throws.
        publicArtGate.acquire()
        try {
            val path = (if (type == "series") "" else "movie") +
                "/$tmdbId?append_to_response=images&include_image_language=en,null"
            val details = get(path, connectMs = 4_000, readMs = 5_000)
            JSONObject().put("info", JSONObject()
                .put("_title_logo", MediaBranding.selectLogo(details.optJSONObject("images")?.optJSONArray("logos")))
                .put("_english_title", details.optString(if (type == "series") "name" else "title").ifBlank {
                    // When details have no English title, the row's original title, original name,
                    // title and then name are tried in turn.
                    row.optString("original_title", row.optString("original_name", row.optString("title", row.optString("name"))))
                }))
        } finally { publicArtGate.release() }
    }
    /**
     * Shared by every publicArtwork call. A fourth concurrent caller suspends until one of the
     * three permits is released.
     */
    private val publicArtGate = Semaphore(3)

    /** Looks up trailer keys and the backdrop only, without logos or cast. */
    suspend fun publicTrailer(row: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // The backdrop is copied from the row, and is empty when the row has none.
        val backdrop = JSONObject().put("backdrop_path", row.optString("backdrop_path"))
        val result = JSONObject().put("info", backdrop)
        val tmdbId = row.optLong("")
        val type = TmdbCatalogIndex.type(row, "movie")
        require(tmdbId > 0L && type in listOf("movies", "series"))
        val keys = trailerKeys("${if (type == "series") "" else "movie"}/$tmdbId/videos")
        // The checked flag is set even with no keys. Errors from trailerKeys propagate before this
        // line is reached.
        backdrop.put("_trailers_checked", true)
        if (keys.isNotEmpty()) backdrop.put("_trailer_youtube", keys.first()).put("_trailer_candidates", JSONArray(keys))
        result
    }

    /** Resolves an unambiguous TMDB person and returns the items of their filmography. */
    suspend fun availableForActor(repo: AuraRepository, actor: FilmPresentation.Actor): List<AuraCatalog.Item> {
        // A positive actor id is used directly. Otherwise singleOrNull requires exactly one person
        // whose normalized name equals the actor's, and zero or several matches give an empty
        // list.
        val personId = actor.id.takeIf { it > 0 } ?: repo.discovery.people(actor.name).singleOrNull {
            TmdbMetadata.normalized(it.name) == TmdbMetadata.normalized(actor.name)
        }?.id ?: return emptyList()
        return repo.discovery.actor(personId).items
    }

    /**
     * Removes quality and language tag words such as 4k, hd or dual as whole words,
     * case-insensitively, and trims the result.
     */
    internal fun clean(value: String): String =
        value.replace(Regex(""), " ")
            .replace(Regex("(?i)\\b(4k|uhd|fhd|hd|sd|latino|castellano|dual)\\b"), " ")
            .replace(Regex(""), " ").trim()

    /**
     * Applies clean, NFD decomposition and lowercasing. The result is compared for title and name
     * equality in enrich and availableForActor.
     */
    internal fun normalized(value: String): String = Normalizer.normalize(clean(value), Normalizer.Form.NFD)
        .replace(Regex(""), "").lowercase().replace(Regex(""), "")

}
