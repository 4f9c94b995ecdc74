package com.sysalin.tv.aura

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

// Kept out of the build: the rest of AuraRepository stands in src/main/java/com/sysalin/tv/aura/AuraRepository.kt.
// loadSearchTrends pages through TmdbDiscovery.searchTrends; TmdbDiscovery (TMDB linking engine) is
// still pending. These lines move into AuraRepository.kt when it compiles; cachedSearchTrends
// already reads the same searchTrendsDir there.
class AuraRepository {
    internal val discovery = TmdbDiscovery(this)

    /** Pages through discovery results (at most three pages) until six trend rows are collected,
     *  reporting progress as rows arrive, then saves the top rows as this window's snapshot. */
    internal suspend fun loadSearchTrends(type: String, window: String, onProgress: (List<AuraCatalog.Item>) -> Unit) {
        val collected = LinkedHashMap<String, AuraCatalog.Item>()
        // A failed refresh is ignored so cached results are still used; cancellation is rethrown
        // so the coroutine can stop.
        try { loadForSearch(type) } catch (ce: CancellationException) { throw ce } catch (_: Exception) { }
        val source = withContext(Dispatchers.Default) {
            cachedForSearch(type).filter { AdultAccess.allowed(session, it) }
        }
        if (source.isEmpty()) return
        val index = withContext(Dispatchers.Default) { LoadSearchTrendsIndex(source).run() }
        for (page in 1..3) {
            // Asks only for the rows still missing (e.g. 6 - 4 = 2) and excludes ids already
            // collected.
            val found = try { discovery.searchTrends(window, type, page, index, 6 - collected.size, collected.keys) }
            catch (ce: CancellationException) { throw ce } catch (_: Exception) { null }
            // A failed page ends paging but keeps rows gathered so far.
            if (found == null) break
            // A duplicate id keeps its first-seen item and position.
            for (i in found.items) collected.putIfAbsent(i.id, i)
            if (found.items.isNotEmpty()) onProgress(collected.values.toList())
            if (collected.size >= 6 || !found.more) break
        }
        val top = collected.values.take(6)
        if (top.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                // A failed snapshot write is dropped.
                runCatching {
                    val s = session
                    CatalogSnapshot.write(File(searchTrendsDir, window), s.service, s.user, s.password, type, top)
                }
            }
        }
    }
}
