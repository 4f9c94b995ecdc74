package com.sysalin.tv.aura

import java.util.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Caches and reuses built search indexes for catalog row lists. */
internal class PreparedCatalogIndexes(
    private val build: suspend (CatalogSearchIndex?, List<AuraCatalog.Item>) -> CatalogSearchIndex = { previous, rows ->
        CatalogSearchIndex(previous, rows, null)
    }
) {
    private data class Entry(val rows: List<AuraCatalog.Item>, val index: CatalogSearchIndex)
    private val entries = ArrayDeque<Entry>()
    // Held across the build, so a concurrent call with the same list waits and then reuses the
    // cached index.
    private val gate = Mutex()
    suspend fun get(rows: List<AuraCatalog.Item>): CatalogSearchIndex = gate.withLock {
        coroutineContext.ensureActive()

        // Entries are keyed by list identity.
        entries.firstOrNull { it.rows === rows }?.let { return@withLock it.index }

        // Reuse the largest cached index whose list is no longer than the new one
        // and starts with the same item.
        val base = entries
            .filter { it.rows.size <= rows.size && it.rows.firstOrNull() === rows.firstOrNull() }
            .maxByOrNull { it.rows.size }
            ?.index
        val index = build(base, rows)
        /**
         * If cancelled during the build, this throws, so the new index is neither cached nor
         * returned.
         */
        coroutineContext.ensureActive()

        // Keep one snapshot per logical catalog list and at most three entries in total.
        entries.removeAll { it.rows === rows || it.rows.firstOrNull() === rows.firstOrNull() }
        /**
         * The front is the oldest entry, so evicting it keeps the total at three after the add.
         */
        if (entries.size >= 3) entries.removeFirst()
        entries.addLast(Entry(rows, index))
        return@withLock index
    }
}
