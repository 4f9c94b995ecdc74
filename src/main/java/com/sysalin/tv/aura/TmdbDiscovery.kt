/*
 * Matches TMDB listings (trending, upcoming, filtered discovery, recommendations and actor
 * credits) to items in the repository's catalog. Each listing is fetched through DiscoveryApi, and
 * its rows pass through available, which normalizes them and links them against a TmdbCatalogIndex
 * built from cached movies and series. The index is rebuilt only when the cached rows change.
 * Single-title lookups go through candidates, which widens its search step by step and returns at
 * the first non-empty match. The shared caches are indexes under indexGate, quickCache locked on
 * itself, and linkedCache, which holds trending pages for 15 minutes.
 */
package com.sysalin.tv.aura

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

class TmdbDiscovery(internal val repo: AuraRepository) {
    /**
     * Keeps the row list the index was built from, so index can tell whether the cached catalog
     * has changed since.
     */
    private data class IndexEntry(val rows: List<AuraCatalog.Item>, val value: TmdbCatalogIndex)
    private val indexes = mutableMapOf<String, IndexEntry>()
    private val indexGate = Mutex()
    /**
     * Keyed by type, id, title and alias array. A hit counts only for the same row list instance,
     * and every access synchronizes on the map itself.
     */
    internal val quickCache = object : LinkedHashMap<String, QuickResult>() {}
    private val linkedCache = ConcurrentHashMap<String, LinkedSnapshot>()
    /**
     * One mutex per "type:window" key, so pages of the same feed are fetched and linked one at a
     * time.
     */
    private val trendSyncGates = ConcurrentHashMap<String, Mutex>()
    /**
     * Shared by all callers of searchTrends: at most three trend rows are linked at the same time.
     */
    internal val trendWorkGate = Semaphore(3)
    private data class LinkedSnapshot(val saved: Long, val result: DiscoveryResult)
    internal data class QuickResult(val rows: List<AuraCatalog.Item>, val matches: List<AuraCatalog.Item>)

    // Non-null objects of a possibly missing JSON array, in order.
    private fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).mapNotNull { this?.optJSONObject(it) }

    //region tmdb
    internal fun known(item: AuraCatalog.Item) = item.tmdbId.ifBlank { EnglishEditions.cached(item)?.id.orEmpty() }.takeIf { it.isNotBlank() }
    /**
     * "all" joins the cached movies and series. A single type uses its cache and, when that is
     * empty and load is true, loads the type through repo.items. The lock makes concurrent callers
     * share one build per change.
     */
    private suspend fun index(type: String = "all", load: Boolean = false) = withContext(Dispatchers.Default) { indexGate.withLock {
        val rows = if (type == "all") repo.cached("movies") + repo.cached("series") else repo.cached(type).ifEmpty { if (load) repo.items(type) else emptyList() }
        val cached = indexes[type]
        // The identity check is the cheap path. Equality also accepts a freshly built list with
        // the same items, at the cost of comparing each element.
        if (cached != null && (cached.rows === rows || cached.rows == rows)) return@withLock cached.value
        withContext(Dispatchers.Default) { TmdbCatalogIndex(rows) }.also {
            indexes[type] = IndexEntry(rows, it)
        }
    } }
    suspend fun recommendationIndex(type: String) = index(type, true)
    suspend fun candidates(row: JSONObject, progress: (String) -> Unit = {}): List<AuraCatalog.Item> {
        // The row's type defaults to "movie" and must resolve to movies or series, otherwise an
        // IllegalArgumentException is thrown.
        val type = TmdbCatalogIndex.type(row, "movie"); require(type in listOf("movies", "series"))
        progress("Revisando títulos ya cargados…"); val loaded = withContext(Dispatchers.Default) { repo.cachedForSearch(type) }
        if (loaded.isNotEmpty()) quickCandidates(row, loaded).takeIf { it.isNotEmpty() }?.let { return it }
        progress("Consultando títulos en español de TMDB…")
        // Without aliases the original row is searched as it is.
        val aliases = try { TmdbMetadata.searchAliases(row) } catch (e: CancellationException) { throw e } catch (e: Exception) { row }
        // Identity skips the retry when the alias lookup failed, because the catch above hands
        // back the same row object.
        if (loaded.isNotEmpty() && aliases !== row) quickCandidates(aliases, loaded).takeIf { it.isNotEmpty() }?.let { return it }
        if (type == "movies") {
            // A failing folder lookup falls back to loading the whole catalog.
            try {
                progress("Consultando carpetas de películas…")
                // The cached id-to-name map is used first. If it is empty, the category list is
                // fetched and mapped.
                val names = repo.cachedCategoryNames(type).ifEmpty { repo.categories(type).associate { it.id to it.name } }
                val recent = names.filterValues(RecentMovieCategory::matches).keys
                for (category in recent) {
                    // Checks for cancellation between folder loads, since each folder can be a
                    // full network fetch.
                    currentCoroutineContext().ensureActive()
                    progress("Buscando en Estrenos 2026…")
                    quickCandidates(aliases, repo.items(type, category)).takeIf { it.isNotEmpty() }?.let { return it }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        progress(if (type == "movies") "Cargando el resto de películas…" else "Cargando series…")
        // Last resort: the whole type, loaded if not cached. The result may be empty.
        val rows = repo.cached(type).ifEmpty { repo.items(type) }
        return quickCandidates(aliases, rows)
    }
    private suspend fun quickCandidates(row: JSONObject, rows: List<AuraCatalog.Item>): List<AuraCatalog.Item> {
        // The alias array is part of the key, so an alias-expanded row is cached apart from its
        // plain form. With no aliases the key ends in "null", e.g. "movies:603:Title:null".
        val type = TmdbCatalogIndex.type(row, "movie"); val key = "$type:${row.optString("id")}:${row.optString("title", row.optString("name"))}:${row.optJSONArray("_search_aliases")}"
        // Stored matches are reused only when they were computed for this exact row list instance.
        synchronized(quickCache) { quickCache[key]?.takeIf { it.rows === rows }?.matches }?.let { return it }
        return withContext(Dispatchers.Default) { quickMatch(row, type, rows, key) }
    }
    private suspend fun available(rows: List<JSONObject>, type: String, more: Boolean = false): DiscoveryResult {
        val index = index()
        // Rows without media_type are copied before media_type is added, so the caller's JSON is
        // left untouched. Rows with id 0 or below, adult rows and rows whose type is blank are
        // dropped. Duplicates are removed by type plus id, keeping the first.
        val publicRows = rows.map { if (it.has("media_type")) it else JSONObject(it.toString()).put("media_type", if (type == "series") "tv" else "movie") }.filter { it.optInt("id") > 0 && !it.optBoolean("adult") }.filter { TmdbCatalogIndex.type(it, if (type == "series") "tv" else "movie").isNotBlank() }.distinctBy { TmdbCatalogIndex.type(it, "movie") + it.optString("id") }
        return DiscoveryResult(withContext(Dispatchers.Default) { verifiedItems(publicRows, index, type, this@TmdbDiscovery) }, more, false, publicRows)
    }
    suspend fun upcoming(page: Int = 1): DiscoveryResult {
        require(page in 1..500)
        // Today's date in the default time zone, formatted like 2024-05-01, so it compares with
        // TMDB release dates.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        val json = DiscoveryApi.get("discover/movie?include_adult=false&include_video=false&sort_by=primary_release_date.asc" +
            "&primary_release_date.gte=$today&page=$page")
        // Each row is copied with media_type "movie" before UpcomingPolicy checks it against
        // today.
        val rows = json.optJSONArray("results").objects().map { JSONObject(it.toString()).put("media_type", "movie") }
            .filter { UpcomingPolicy.include(it, today) }
        // More pages exist only while page is below total_pages. A missing total_pages counts as
        // 1.
        return available(rows, "movies", page < json.optInt("total_pages", 1))
    }
    private suspend fun fetchPage(path: String, type: String): DiscoveryResult {
        val json = DiscoveryApi.get(path)
        return available(json.optJSONArray("results").objects(), type, json.optInt("page", 1) < json.optInt("total_pages", 1))
    }
    //endregion
    //region trending
    suspend fun searchTrends(window: String, type: String, page: Int, index: TmdbCatalogIndex, limit: Int, excluded: Set<String>): DiscoveryResult {
        val path = if (type == "series") "tv" else "movie"
        val json = DiscoveryApi.get("trending/$path/$window?page=$page")
        val found = linkedMapOf<String, AuraCatalog.Item>()
        // Rows of another type are dropped. The rest go in batches of three, and the limit is
        // checked after each batch, so later rows are not linked once enough items are found.
        for (rows in TrendRows.parse(json, path).filter { TmdbCatalogIndex.type(it, path) == type }.chunked(3)) {
            // Rows in a batch are linked concurrently under trendWorkGate, and rows that found no
            // catalog item (null) are dropped.
            supervisorScope { rows.map { row -> async { trendWorkGate.withPermit { linkTrend(row) { index.candidates(it, path) } } } }.awaitAll() }.filterNotNull().forEach { item ->
                if (found.size < limit && item.id !in excluded) found.putIfAbsent(item.id, item)
            }
            if (found.size >= limit) break
        }
        return DiscoveryResult(found.values.toList(), page < json.optInt("total_pages", 1))
    }
    internal suspend fun linkTrend(row: JSONObject, findCandidates: suspend (JSONObject) -> List<AuraCatalog.Item>): AuraCatalog.Item? {
        // First attempt: candidates for the raw row, chosen by trendChoice.
        findCandidates(row).let { withContext(Dispatchers.Default) { trendChoice(row, it, this@TmdbDiscovery) } }?.let { return it }
        // Without aliases (their lookup failed) the row is searched as it is, so one title the catalog lacks does not fail its page.
        val aliases = try { TmdbMetadata.searchAliases(row) } catch (e: CancellationException) { throw e } catch (e: Exception) { row }
        val rows = findCandidates(aliases)
        // Candidate TMDB ids let trendAliasChoice pick one match by id using the alias-expanded
        // row.
        val ids = trendCatalogIds(rows); withContext(Dispatchers.Default) { trendAliasChoice(aliases, rows, ids) }?.let { return it }
        val choices = withContext(Dispatchers.Default) { trendAliasChoices(aliases, rows, ids) }
        // More than three ambiguous choices gives up, so it never fetches details for many items.
        if (choices.size > 3) return null
        for (item in choices) {
            // A choice whose lookup fails is skipped.
            try {
                // Each details lookup is capped at 10 seconds. A timeout leaves details null, so
                // only the poster check can confirm.
                val details = withTimeoutOrNull(10_000L) { repo.details(item) }
                val id = details?.optJSONObject("info")?.optString("tmdb_id")
                // Accepts when the catalog's stored tmdb_id equals the row's id, or when the
                // posters confirm the match.
                if (id == row.optString("id") || TmdbMetadata.posterConfirms(row, item)) return item
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        return null
    }
    /**
     * Each id is tried in order: repository cache, then English edition cache, then the item's own
     * tmdbId. It may end blank.
     */
    internal fun trendCatalogIds(rows: List<AuraCatalog.Item>) = rows.associate { item ->
        var id = repo.cachedTmdbId(item)
        if (id.isNullOrBlank()) id = EnglishEditions.cached(item)?.id.orEmpty()
        if (id.isNullOrBlank()) id = item.tmdbId
        item.id to id
    }
    //endregion
    //region discover
    suspend fun trending(window: String, type: String = "movies", page: Int = 1, force: Boolean = false) =
        trendSyncGates.getOrPut("$type:$window") { Mutex() }.withLock {
        require(window in listOf("day", "week") && type in listOf("movies", "series") && page in 1..500)
        // A forced refresh clears every cached page, not only this key.
        if (force) linkedCache.clear()
        // The repository generation is part of the key, so a new generation never reuses older
        // pages. Entries expire after 15 × 60,000 = 900,000 ms.
        val key = "${repo.generation}:$type:$window:$page"; linkedCache[key]?.takeIf { System.currentTimeMillis() - it.saved < 15 * 60_000 }?.let { return@withLock it.result }
        val path = if (type == "series") "tv" else "movie"
        // A forced refresh uses trendingJson on the IO dispatcher instead of DiscoveryApi.get.
        val json = if (force) withContext(Dispatchers.IO) { trendingJson(path, window, page) }
        else DiscoveryApi.get("trending/$path/$window?page=$page")
        val result = available(TrendRows.parse(json, path), type, page < json.optInt("total_pages", 1))
        // Once the map holds more than 16 pages it is cleared completely before the new entry goes
        // in.
        if (linkedCache.size > 16) linkedCache.clear()
        // Partial results are not cached, so the next call tries again.
        if (!result.partial) linkedCache[key] = LinkedSnapshot(System.currentTimeMillis(), result)
        result
    }
    suspend fun discover(type: String, filters: DiscoverFilters, page: Int = 1): DiscoveryResult =
        fetchPage(TmdbDiscoverQuery.path(type, filters.genre, filters.year, filters.duration, filters.language, filters.rating, filters.sort, page), type)
    suspend fun genres(type: String): List<Pair<String, String>> {
        require(type in listOf("movies", "series"))
        // Returns id and name pairs, both as strings.
        return DiscoveryApi.get("genre/${if (type == "series") "tv" else "movie"}/list").optJSONArray("genres").objects().map { it.optString("id") to it.optString("name") }
    }
    //endregion
    //region people
    suspend fun recommendationPage(item: AuraCatalog.Item, page: Int = 1): DiscoveryResult {
        require(item.type in listOf("movies", "series"))
        require(page in 1..500)
        // Uses the known TMDB id, otherwise the tmdb_id from the item's details. It may be empty.
        val id = known(item) ?: repo.details(item).optJSONObject("info")?.optString("tmdb_id").orEmpty()
        // Accepts only a positive decimal with no leading zero. "" or "0" throws
        // IllegalStateException with this message.
        check(id.matches(Regex("[1-9][0-9]*"))) { "Este título aún no tiene una coincidencia TMDB verificada." }
        val path = if (item.type == "series") "tv" else "movie"
        val json = DiscoveryApi.get("$path/$id/recommendations?page=$page")
        // Returns no items, only the public rows, with the item itself and rows of another type
        // removed. recommendations links them.
        return DiscoveryResult(emptyList(), page < json.optInt("total_pages", 1), publicRows = TrendRows.parse(json, path).filter { it.optString("id") != id && TmdbCatalogIndex.type(it, path) == item.type })
    }
    /**
     * Links the recommended rows, then removes the source item in case it matched itself.
     */
    suspend fun recommendations(item: AuraCatalog.Item, page: Int = 1): DiscoveryResult = recommendationPage(item, page).let { available(it.publicRows, item.type, it.more) }.let { it.copy(items = it.items.filter { other -> other.id != item.id }) }
    suspend fun people(query: String): List<DiscoveryPerson> {
        require(query.trim().length >= 2)
        return DiscoveryApi.get("search/person?include_adult=false&query=${URLEncoder.encode(query.trim(), "UTF-8")}").optJSONArray("results").objects().filter { it.optInt("id") > 0 && !it.optBoolean("adult") }
            .filter { it.optString("known_for_department", "Acting") == "Acting" }.take(12)
            .map { row ->
                val knownFor = row.optJSONArray("known_for")
                // Shows up to two known-for titles joined by " · ", and swaps the w1280 image size
                // for w185 in the profile URL.
                DiscoveryPerson(row.getInt("id"), row.optString("name"), (0 until minOf(2, knownFor?.length() ?: 0)).mapNotNull { knownFor?.optJSONObject(it)?.let { work -> work.optString("title", work.optString("name")) } }.joinToString(" · "), FilmPresentation.image(row.optString("profile_path")).replace("/w1280/", "/w185/"))
            }
    }
    suspend fun actor(id: Int): DiscoveryResult {
        require(id > 0)
        // Credits are sorted by popularity, highest first. With type "all", rows lacking
        // media_type are marked as movies in available.
        return available(DiscoveryApi.get("person/$id/combined_credits").optJSONArray("cast").objects().sortedByDescending { it.optDouble("popularity") }, "all")
    }
    //endregion
}
