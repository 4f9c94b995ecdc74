package com.sysalin.tv.aura

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AuraRepository(
    internal val context: Context,
    val session: AuraSession,
) {
    private val cats  = ConcurrentHashMap<String, List<AuraCatalog.Category>>()
    private val fullCache = ConcurrentHashMap<String, List<AuraCatalog.Item>>()
    private val catalogGates = ConcurrentHashMap<String, Mutex>()
    private val itemLoads = SharedLoads<List<AuraCatalog.Item>>()
    private val categoryIndexGate = Mutex()
    private val categoryIndexes = mutableMapOf<String, CategoryIndex>()

    suspend fun categories(type: String): List<AuraCatalog.Category> {
        val all = allFolders(type)
        val hidden = hiddenFolders(type)
        return all.filterNot { it.id in hidden }
    }

    internal fun visible(type: String, list: List<AuraCatalog.Item>): List<AuraCatalog.Item> {
        val h = hiddenFolders(type)
        return if (h.isEmpty()) list else list.filterNot { it.category in h }
    }

    private suspend fun loadCategories(type: String): List<AuraCatalog.Category> {
        cats[type]?.let { return it }
        // The lock is held per type. The second lookup finds a list that another caller stored
        // while this one waited.
        return catalogGates.getOrPut("categories:$type") { Mutex() }.withLock {
            cats[type]?.let { return@withLock it }
            val fetched = withContext(Dispatchers.IO) {
                val fromCache = CatalogSnapshot.readCategories(
                    context.cacheDir, session.service, session.user, session.password, type,
                    System.currentTimeMillis(),
                )
                if (fromCache != null) return@withContext fromCache
                val list = AuraCatalog.categories(session.request(AuraCatalog.action(type, true)))
                // A failed snapshot write is ignored, so the fetched list is still returned and
                // kept in memory.
                runCatching {
                    CatalogSnapshot.writeCategories(
                        context.cacheDir, session.service, session.user, session.password, type, list,
                    )
                }
                list
            }
            cats[type] = fetched
            if (type == "live") AdultAccess.register(session, fetched)
            fetched
        }
    }

    // Returns null when no full list is cached or its category index is incomplete;
    // the index is rebuilt only when the cached list instance changes.
    private suspend fun cachedCategory(type: String, category: String): List<AuraCatalog.Item>? {
        val rows = fullCache[type] ?: return null
        // An empty cached list counts as not cached.
        if (rows.isEmpty()) return null
        val idx = categoryIndexGate.withLock {
            val cached = categoryIndexes[type]
            // Identity, not equality: a replaced list rebuilds the index even when its contents
            // are equal.
            if (cached != null && cached.rows === rows) {
                cached
            } else {
                val builtDefault = withContext(kotlinx.coroutines.Dispatchers.Default) { buildCategoryIndex(rows) }
                categoryIndexes[type] = builtDefault
                builtDefault
            }
        }
        if (!idx.complete) return null
        // When the index is complete, an unknown category yields an empty list rather than null.
        return idx.categories[category] ?: emptyList()
    }

    suspend fun items(type: String, category: String? = null): List<AuraCatalog.Item> {
        // A null category and an empty one share the same key.
        val k = "$type:${category.orEmpty()}"
        // Hidden folders are filtered after the load, so hiding a folder takes effect without
        // reloading.
        return visible(type, itemLoads.get(k) { loadItems(type, category) })
    }

}
