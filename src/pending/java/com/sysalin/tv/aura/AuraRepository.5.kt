package com.sysalin.tv.aura

import android.content.Context
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

class AuraRepository(context: Context) {
    /**
     * The application context avoids holding a shorter-lived context.
     */
    private val context = context.applicationContext
    private val cache = object : LinkedHashMap<String, List<AuraCatalog.Item>>() {}
    private val fullCache = ConcurrentHashMap<String, List<AuraCatalog.Item>>()
    private val catalogStreams = ConcurrentHashMap<String, MutableStateFlow<CatalogLoadState>>()
    private val searchFeed by lazy {
        SearchCatalogFeed(
            scope = auraScope,
            cache = cache,
            fullCache = fullCache,
            fetchItems = { type -> items(type) },
            fetchVisible = { type ->
                val initialItems = if (type == "live") {
                    // Epoch seconds.
                    val now = System.currentTimeMillis() / 1000
                    val cachedVisible = visible("live", cachedForSearch("live"))
                    // Live search is seeded with up to 40 cached channels ranked by programme
                    // hints, so results show before any category loads.
                    LiveBrowseRelevance.rank(
                        cachedVisible,
                        cachedProgrammeHints(now),
                        now,
                    ).take(40)
                } else {
                    emptyList()
                }

                flow {
                    // The count includes the seeded live items.
                    var visibleCount = 0
                    if (initialItems.isNotEmpty()) {
                        visibleCount = initialItems.size
                        emit(initialItems)
                    }

                    // Categories load one by one; once fullCache holds the whole type, the
                    // remaining categories are skipped.
                    categories(type).forEach { category ->
                        if (fullCache.containsKey(type)) return@forEach
                        val categoryItems = visible(
                            type,
                            items(type, category.category_id.ifBlank { category.category_name }),
                        )
                        if (categoryItems.isNotEmpty()) {
                            visibleCount += categoryItems.size
                            emit(categoryItems)
                            if (type == "live" && visibleCount >= 40) return@forEach
                        }
                    }
                }
            },
            fetchCachedVisible = { type -> visible(type, cachedForSearch(type)) },
        )
    }
    private val searchTrendsDir = File(this.context.cacheDir, "search-trends")
    private val detailCache = ConcurrentHashMap<String, JSONObject>()

    internal suspend fun signalAlternatives(current: AuraCatalog.Item, complete: Boolean): List<SignalIndex.Match> {
        if (complete) categories("live")
        // The full list is used when loaded; otherwise complete fetches every item, and the cached
        // list is read off the caller's thread.
        val source = fullCache["live"] ?: if (complete) items("live") else withContext(Dispatchers.Default) { cachedForSearch("live") }
        val names = cachedCategoryNames("live")
        val signals = indexedSignals(source, names)
        val hints = cachedProgrammeHints(System.currentTimeMillis() / 1000)
        return withContext(Dispatchers.Default) { matchSignals(signals, current, hints, currentTime = System.currentTimeMillis() / 1000) }
    }

    internal suspend fun search(
        items: List<AuraCatalog.Item>,
        query: String,
        limit: Int = 120,
    ): List<AuraCatalog.Item> =
        withContext(Dispatchers.Default) { searchItems(items, query, limit) }

    internal fun cachedPresentation(item: AuraCatalog.Item): JSONObject? {
        val target = TitleMetadataPolicy.target(item) ?: return null
        return detailCache["${target.type}:${target.id}"]
    }

    internal fun catalogStream(type: String, category: String? = null): StateFlow<CatalogLoadState> {
        // A null category keys as "type:", the whole-type stream.
        val key = "$type:${category.orEmpty()}"
        catalogStreams[key]?.let { return it }
        // The cache map is a plain LinkedHashMap, so every read takes its lock, as the search feed
        // shares the same map.
        val cached = (if (category == null) cachedForSearch(type) else synchronized(cache) { cache["$type:$category"] }).orEmpty()
        val stream = MutableStateFlow(CatalogLoadState(cached))
        // If another caller registered this key first, that stream is returned and the new one is
        // dropped, so all callers for a key share one flow.
        return catalogStreams.putIfAbsent(key, stream) ?: stream
    }

    internal fun searchStream(type: String): StateFlow<List<AuraCatalog.Item>> =
        searchFeed.stream(type)


    internal suspend fun cachedSearchTrends(type: String, window: String): List<AuraCatalog.Item> = withContext(Dispatchers.IO) {
        val cached = CatalogSnapshot.stale(File(searchTrendsDir, window), session.service, session.user, session.password, type, System.currentTimeMillis()) ?: emptyList()
        visible(type, cached).take(6)
    }
}
