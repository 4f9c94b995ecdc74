/*
 * Builds one merged, de-duplicated list of catalog items for each type and publishes it through a
 * StateFlow. The first read of a type launches a feed that records the cached rows and then each
 * loaded page. Each record stores its rows under a category key, bumps a version and starts a
 * background merge. That merge publishes only if its version is still the newest. Clear resets a
 * type, and settle waits for the latest merge.
 */
package com.sysalin.tv.aura

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class SearchCatalogFeed(
    private val scope: CoroutineScope,
    private val fetchVisible: (String) -> Flow<List<AuraCatalog.Item>>,
    private val fetchCachedVisible: (String) -> List<AuraCatalog.Item>,
) {
    /**
     * Per-type state, whose fields are read and written while holding this Source's own lock.
     */
    private class Source {
        val flow = MutableStateFlow<List<AuraCatalog.Item>>(emptyList())
        /**
         * Pages by category key in insertion order; eviction removes keys in this order.
         */
        val rows = LinkedHashMap<String, List<AuraCatalog.Item>>()
        /**
         * Bumped by every record and clear; a merge publishes only while it still holds the latest
         * value.
         */
        var version = 0L
        /**
         * The latest merge; each record cancels the previous one before launching its own.
         */
        var job: Job? = null
        var fed = false
    }

    private val sources = LinkedHashMap<String, Source>()

    /**
     * Locks the feed itself, so two first callers for a type share one Source.
     */
    @Synchronized
    private fun source(type: String): Source = sources.getOrPut(type) { Source() }

    fun stream(type: String): StateFlow<List<AuraCatalog.Item>> {
        val source = source(type)
        synchronized(source) {
            // The first reader of a type starts its feed: the cached rows, then the pages as they load.
            if (!source.fed) {
                source.fed = true
                scope.launch(Dispatchers.Default) { feed(type) }
            }
        }
        return source.flow
    }

    private suspend fun feed(type: String) {
        // Cached rows get their own key; an empty result is dropped by record because complete is
        // false.
        record(type, CACHED_KEY, fetchCachedVisible(type), false)
        var page = 0
        try {
            // Each emitted page gets the next key, such as page:0 and then page:1, so earlier
            // pages stay next to later ones.
            fetchVisible(type).collect { rows -> record(type, "page:${page++}", rows, false) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed load ends the feed; the pages already recorded stay.
        }
    }

    suspend fun settle(type: String) {
        val source = source(type)
        // Only the merge running at this moment is awaited; a record made after this read starts a
        // job that this call does not wait for.
        val running = synchronized(source) { source.job }
        running?.join()
    }

    fun clear(type: String) {
        val source = source(type)
        synchronized(source) {
            // Bumping the version keeps an in-flight merge from publishing even after its last
            // cancellation check; fed stays set, so the feed is not restarted.
            source.version++
            source.job?.cancel()
            source.rows.clear()
            source.flow.value = emptyList()
        }
    }

    fun record(type: String, category: String?, rows: List<AuraCatalog.Item>, complete: Boolean) {
        // An empty, incomplete page changes nothing, while complete lets an empty result replace
        // the key.
        if (rows.isEmpty() && !complete) return
        val source = source(type)
        synchronized(source) {
            val key = category ?: ALL_CATEGORY_KEY
            // Removing first makes the put append the key at the end of the insertion order.
            source.rows.remove(key)
            source.rows[key] = rows
            // Keep only the most recent categories, dropping the oldest ones first.
            while (source.rows.keys.count { it != ALL_CATEGORY_KEY } > MaxCatalogFeed) {
                // With eleven stored keys other than the all-category key, the first inserted one
                // is removed, leaving ten.
                source.rows.keys.firstOrNull { it != ALL_CATEGORY_KEY }?.let(source.rows::remove)
            }
            val version = ++source.version
            // The unfiltered page goes first so its entries take precedence in the merge order.
            val snapshot = source.rows.toList().sortedBy { it.first != ALL_CATEGORY_KEY }
            source.job?.cancel()
            source.job = scope.launch(Dispatchers.Default) {
                // A single page is published as it is, without de-duplication.
                val accepted = if (snapshot.size == 1) {
                    snapshot.first().second
                } else {
                    // Merge all pages, de-duplicating entries by type and id.
                    val deduped = LinkedHashMap<String, AuraCatalog.Item>()
                    var work = 0
                    for ((_, page) in snapshot) for (entry in page) {
                        // Checks cancellation on entries 0, 256, 512 and so on, so a superseded
                        // merge stops early.
                        if (work++ % 256 == 0) ensureActive()
                        // A repeated key keeps its first position but takes the item from the
                        // later page.
                        deduped["${entry.type}:${entry.id}"] = entry
                    }
                    deduped.values.toList()
                }
                ensureActive()
                // Publish only if no newer record or clear happened meanwhile.
                synchronized(source) {
                    if (version == source.version) source.flow.value = accepted
                }
            }
        }
    }

    private companion object {
        const val ALL_CATEGORY_KEY = "@all"
        const val CACHED_KEY = "@cached"
        /**
         * Limit on stored keys other than the all-category key.
         */
        const val MaxCatalogFeed = 10
    }
}
