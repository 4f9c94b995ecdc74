package com.sysalin.tv.aura

import android.content.Context
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AuraRepository(
    val context: Context,
    signalModel: SignalModel,
    contentProvider: ContentProvider,
) {

    private val fullCache = ConcurrentHashMap<String, List<AuraCatalog.Item>>()
    private val sortedCatalogs = ArrayDeque<SortedCatalog>()

    // Reuses the last index while the rows and folder names are unchanged; only the live catalog is kept.
    private suspend fun indexedSignals(list: List<AuraCatalog.Item>, names: Map<String, String>): SignalIndex =
        signalGate.withLock {
            // Rows are matched by identity and folder names by value, so a rebuilt list with equal
            // contents still gets a fresh index.
            signalsIndex?.takeIf { it.rows === list && it.folders == names }?.index?.let { return@withLock it }
            val events = eventSignals(list, names)
            val index = withContext(Dispatchers.Default) { SignalIndex(list, names, events) }
            // An index built for a list that is no longer the live catalog is returned but not
            // stored.
            if (fullCache["live"] === list) {
                signalsIndex = Signals(list, names, index)
            }
            index
        }

    internal suspend fun previewCatalog(type: String, category: String?, sort: String): List<AuraCatalog.Item> = withContext(Dispatchers.IO) {
        visible(type, PosterShelfSnapshot.read(context.cacheDir, session.service, session.user, session.password, type, category.orEmpty(), sort, System.currentTimeMillis()))
    }

    internal suspend fun rememberPreview(type: String, category: String?, sort: String, rows: List<AuraCatalog.Item>): Result<Unit> = withContext(Dispatchers.IO) {
        // Write failures come back as a failed Result instead of being thrown.
        runCatching {
            PosterShelfSnapshot.write(context.cacheDir, session.service, session.user, session.password, type, category.orEmpty(), sort, rows)
        }
    }

    // Keeps the most recent sorted results, evicting the oldest first.
    internal suspend fun sortedCatalog(base: List<AuraCatalog.Item>, alpha: Boolean): List<AuraCatalog.Item> {
        synchronized(sortedCatalogs) {
            sortedCatalogs.firstOrNull { it.rows === base && it.alpha == alpha }?.let { return it.result }
        }
        // Sorting runs outside the lock, so other callers are not blocked meanwhile.
        val rows = withContext(Dispatchers.Default) { sortedCatalogResult(alpha, base) }
        synchronized(sortedCatalogs) {
            // At six entries the oldest is dropped first, so the deque never exceeds six.
            if (sortedCatalogs.size >= MAX_SORTED_CATALOGS) sortedCatalogs.removeFirst()
            sortedCatalogs += SortedCatalog(base, alpha, rows)
        }
        return rows
    }

    /**
     * A coroutine Mutex is used because the lock is held across suspension while events load and
     * the index builds.
     */
    private val signalGate = Mutex()
    private var signalsIndex: Signals? = null

    private class SortedCatalog(val rows: List<AuraCatalog.Item>, val alpha: Boolean, val result: List<AuraCatalog.Item>)

    private class Signals(val rows: List<AuraCatalog.Item>, val folders: Map<String, String>, val index: SignalIndex)

    companion object {
        private const val MAX_SORTED_CATALOGS = 6
    }
}
