package com.sysalin.tv.aura

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// This file is one slice of AuraRepository: it holds the EPG refresh controls, the cached catalog
// lookups, the hidden-folder preferences and the category and trend loaders. The other slices
// hold the rest of the class. Members used here that live in those slices:
//   val external: ExternalEpg
//   private val refreshPrefs: SharedPreferences
//   private val refreshKey: String
//   private val updateScope: CoroutineScope
//   var generation: Int
//   private var liveRevision: Int
//   private val searchFeed: SearchCatalogFeed
//   fun publishCatalog(type: String, category: String?, state: CatalogLoadState)
//   fun visible(type: String, list: List<AuraCatalog.Item>): List<AuraCatalog.Item>
//   private suspend fun loadCategories(type: String): List<AuraCatalog.Category>
//   suspend fun items(type: String, category: String? = null): List<AuraCatalog.Item>
//   suspend fun details(item: AuraCatalog.Item): JSONObject
//   class CatalogLoadState
class AuraRepository {
    private var epgUpdateJob: Job? = null
    private val cache = LinkedHashMap<String, List<AuraCatalog.Item>>()
    private val cats = ConcurrentHashMap<String, List<AuraCatalog.Category>>()
    private val fullCache = ConcurrentHashMap<String, List<AuraCatalog.Item>>()
    private val detailCache = ConcurrentHashMap<String, JSONObject>()
    private val categoryLoads = SharedLoads<List<AuraCatalog.Category>>(updateScope)

    var epgUpdating by mutableStateOf(false)
        private set

    var epgUpdateMessage by mutableStateOf("")
        private set

    suspend fun sequence(item: AuraCatalog.Item): List<AuraCatalog.Item> {
        val selectedSeries = when {
            item.seriesId.isNotEmpty() -> AuraCatalog.Item(item.seriesId, item.title.substringBefore(" · "), item.art, "", item.category, "series", 0L)
            else -> items("series").filter { item.title.startsWith(it.title + " · ") }.maxByOrNull { it.title.length } ?: return emptyList()
        }
        val info = details(selectedSeries)
        return withContext(Dispatchers.Default) { sequenceFor(info, selectedSeries) }
    }

    private val trendCategoryLoads = SharedLoads<List<AuraCatalog.Item>>(updateScope)

    internal suspend fun trendCatalog(type: String, force: Boolean = false): List<AuraCatalog.Item> {
        return trendCategoryLoads.get("recent-$type") {
            val authenticated = AuraApp.session
            val content =
                if (authenticated == null) {
                    val movies = if (type == "movie") items(type) else emptyList()
                    val series = if (type == "series") items(type) else emptyList()
                    ContentForYou.fallback(type, movies, series)
                } else {
                    try {
                        val candidate = if (type == "live") {
                            items(type)
                        } else {
                            val key = "$type:trend:${authenticated.serverId}"
                            // With force the cached trend list is skipped; an empty cached list
                            // counts as missing.
                            if (force) items(type, key) else AuraApp.prefs.cached(key)?.ifEmpty { null } ?: items(type, key)
                        }
                        ContentForYou.candidate(type, candidate, AuraApp.prefs::cachedRecents, AuraApp.prefs::cachedContent) { items(type) }
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (e: Exception) {
                        if (type == "live") {
                            // The loaded live catalog is used when it has items; otherwise the
                            // list is fetched.
                            val candidate = cached(type).takeIf(List<AuraCatalog.Item>::isNotEmpty) ?: items(type)
                            ContentForYou.candidate(type, candidate, AuraApp.prefs::cachedRecents, AuraApp.prefs::cachedContent) { items(type) }
                        } else {
                            val key = "$type:trend:${authenticated.serverId}"
                            val cachedMain = AuraApp.prefs.cached(key)?.ifEmpty { null }
                            ContentForYou.fallback(
                                type,
                                if (type == "movie") cachedMain ?: cached(type).ifEmpty { items(type) } else emptyList(),
                                if (type == "series") cachedMain ?: cached(type).ifEmpty { items(type) } else emptyList()
                            )
                        }
                    }
                }
            val serverId = AuraApp.session?.serverId.orEmpty()
            val homeRecents = AuraApp.prefs.cachedHome(type, serverId)
            val enriched =
                if (authenticated != null && type != "live" && content.isNotEmpty()) {
                    kotlinx.coroutines.coroutineScope {
                        // At most 24 items are checked, in chunks of 6: each chunk finishes before
                        // the next starts, so no more than 6 details requests run at once.
                        content
                            .take(24)
                            .chunked(6)
                            .flatMap { chunk ->
                                chunk
                                    .map { item ->
                                        async {
                                            // A cached TMDB id avoids a details request; a lookup
                                            // slower than five seconds yields an empty id, which
                                            // keeps the item.
                                            val tmdb = cachedTmdbId(item).takeIf(String::isNotEmpty) ?: withTimeoutOrNull(5_000) { details(item).tmdbForContent().toString() }.orEmpty()
                                            // Items without a TMDB id are always kept; items with
                                            // one are kept only if they have at least one recent
                                            // after it in the home recents.
                                            item.takeIf { tmdb.isEmpty() || it.recentCountAfter(tmdb, homeRecents) > 0 }
                                        }
                                    }
                                    .awaitAll()
                            }
                            .filterNotNull()
                    }
                } else {
                    content
                }
            // Items with recents come first, most recents first; ties and zero-count items keep
            // their original order through the index. At most 20 are returned.
            enriched
                .mapIndexed { index, item -> item to index }
                .sortedWith(compareBy<Pair<AuraCatalog.Item, Int>> { it.first.recentCountAfter(cachedTmdbId(it.first), homeRecents) == 0 }
                    .thenByDescending { it.first.recentCountAfter(cachedTmdbId(it.first), homeRecents) }
                    .thenBy { it.second })
                .map(Pair<AuraCatalog.Item, Int>::first)
                .take(20)
        }
    }

    fun close() {
        updateScope.cancel()
    }

    fun stopEpgUpdate() {
        // This only requests cancellation; the running job's finally block clears epgUpdating.
        epgUpdateMessage = "Deteniendo actualización…"
        epgUpdateJob?.cancel()
    }

    fun updateFullEpg() {
        // Only one EPG update runs at a time; a second call while one is running does nothing.
        if (epgUpdating) return
        epgUpdating = true
        epgUpdateMessage = "Iniciando descarga completa…"
        epgUpdateJob = updateScope.launch {
            try {
                external.guide(true) { message -> epgUpdateMessage = message }
                // Observers see a new generation only after a complete download, not after
                // cancellation or failure.
                generation++
                epgUpdateMessage = external.message
            } catch (e: CancellationException) {
                epgUpdateMessage = "Actualización detenida. Se conservaron las guías disponibles."
                // Cancellation is rethrown so the job ends as cancelled; the finally block still
                // clears the flag.
                throw e
            } catch (e: Exception) {
                epgUpdateMessage = "No se pudo completar. Se conservaron las guías disponibles."
            } finally {
                epgUpdating = false
            }
        }
    }

    fun updateRecentEpg(requested: List<AuraCatalog.Item>) {
        if (epgUpdating) return
        // Only the first 16 loaded live channels are candidates.
        val selected = EpgRefreshPlan.select(requested, cached("live").take(16))
        // Nothing to refresh means no job is started and the flag stays false.
        if (selected.isEmpty()) {
            epgUpdateMessage = "La guía se cargará al abrir un canal. No necesitas descargar todas las guías."
            return
        }
        epgUpdating = true
        epgUpdateMessage = "Updating 0/${selected.size} channels…"
        epgUpdateJob = updateScope.launch {
            try {
                // There is no catch here, so a failure skips the generation bump, but finally
                // still clears the flag.
                external.refresh(selected) { done -> epgUpdateMessage = "Updating $done/${selected.size} channels…" }
                generation++
            } finally {
                epgUpdating = false
            }
        }
    }

    fun cachedCategoryNames(type: String): Map<String, String> =
        cats[type].orEmpty().associate { it.id to it.name }

    fun cached(type: String): List<AuraCatalog.Item> = visible(type, fullCache[type].orEmpty())

    // Falls back to the per-category slices while the full catalog is not loaded yet.
    internal fun cachedForSearch(type: String): List<AuraCatalog.Item> {
        fullCache[type]?.takeIf { it.isNotEmpty() }?.let { return visible(type, it) }
        // The slice cache is a plain LinkedHashMap, so it is read under its own lock.
        val sliced = synchronized(cache) { cache.filterKeys { it.startsWith("$type:") }.values.flatten() }
        // At this point the full cache is missing or empty, so this returns an empty list.
        if (sliced.isEmpty()) return fullCache[type].orEmpty()
        return (sliced + fullCache[type].orEmpty()).distinctBy { it.id }
    }

    // Only positive numeric ids are returned; anything else yields an empty string.
    internal fun cachedTmdbId(item: AuraCatalog.Item): String =
        detailCache["${item.type}:${item.id}"]?.optJSONObject("info")?.optString("tmdb_id").orEmpty()
            .takeIf { Regex("[1-9][0-9]*").matches(it) }.orEmpty()

    private fun hiddenFolders(type: String) = refreshPrefs.getStringSet("$refreshKey:folders:$type", emptySet()).orEmpty()

    /**
     * The copy keeps callers from holding the set that SharedPreferences returned.
     */
    fun hiddenChoices(type: String) = hiddenFolders(type).toSet()

    fun saveFolders(choices: Map<String, Set<String>>) {
        refreshPrefs.edit {
            choices.forEach { (type, hidden) -> putStringSet("$refreshKey:folders:$type", hidden.toSet()) }
        }
        // Each fully loaded catalog is republished as refreshing so the new hidden folders apply.
        fullCache.forEach { (type, items) ->
            searchFeed.clear(type)
            publishCatalog(type, null, CatalogLoadState(items, refreshing = true))
        }
        liveRevision++
        generation++
    }

    suspend fun allFolders(type: String): List<AuraCatalog.Category> = categoryLoads.get(type) { loadCategories(type) }
}
