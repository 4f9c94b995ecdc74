/*
 * Builds a ranked list of at most 20 catalog items for one content type, with the work handed to
 * trendCategoryLoads under a per-type key. Candidates come from items, prefs caches or
 * ContentForYou, chosen by whether a session exists. On error, cached lists take their place.
 * Non-live candidates are then filtered by a looked-up tmdb id and ordered by recent counts.
 */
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

// Kept out of the build: the rest of AuraRepository stands in src/main/java/com/sysalin/tv/aura/AuraRepository.kt.
// trendCatalog reads AuraApp, ContentForYou, tmdbForContent and recentCountAfter, which stand
// nowhere, and nothing calls it (TrendCatalog.kt holds the extension of the same name).
class AuraRepository {
    internal suspend fun trendCatalog(type: String, force: Boolean = false): List<AuraCatalog.Item> {
        // The key differs per type, e.g. "recent-movies", so each type gets its own entry.
        return trendCategoryLoads.get("recent-$type") {
            val authenticated = AuraApp.session
            val content =
                if (authenticated == null) {
                    // Only the list matching type is loaded, so "live" passes two empty lists.
                    val movies = if (type == "movies") items(type) else emptyList()
                    val series = if (type == "series") items(type) else emptyList()
                    ContentForYou.fallback(type, movies, series)
                } else {
                    try {
                        val candidate = if (type == "live") {
                            items(type)
                        } else {
                            // Example key: "series:trend:" followed by the session's serverId.
                            val key = "$type:trend:${authenticated.serverId}"
                            // An empty cached list turns into null through ifEmpty, so it falls
                            // through to items(type, key) just as a missing one does; force skips
                            // the cache.
                            if (force) items(type, key) else AuraApp.prefs.cached(key)?.ifEmpty { null } ?: items(type, key)
                        }
                        ContentForYou.candidate(type, candidate, AuraApp.prefs::cachedRecents, AuraApp.prefs::cachedContent) { items(type) }
                    } catch (cause: CancellationException) {
                        // Rethrown so cancellation is not caught by the generic handler below.
                        throw cause
                    } catch (e: Exception) {
                        if (type == "live") {
                            val candidate = cached(type).takeIf(List<AuraCatalog.Item>::isNotEmpty) ?: items(type)
                            ContentForYou.candidate(type, candidate, AuraApp.prefs::cachedRecents, AuraApp.prefs::cachedContent) { items(type) }
                        } else {
                            val key = "$type:trend:${authenticated.serverId}"
                            val cachedMain = AuraApp.prefs.cached(key)?.ifEmpty { null }
                            ContentForYou.fallback(
                                type,
                                if (type == "movies") cachedMain ?: cached(type).ifEmpty { items(type) } else emptyList(),
                                if (type == "series") cachedMain ?: cached(type).ifEmpty { items(type) } else emptyList()
                            )
                        }
                    }
                }
            // Session is read again here; without one, serverId is empty.
            val serverId = AuraApp.session?.serverId.orEmpty()
            val homeRecents = AuraApp.prefs.cachedHome(type, serverId)
            val enriched =
                if (authenticated != null && type != "live" && content.isNotEmpty()) {
                    // Only the first 24 items are checked, six at a time: each chunk's lookups are
                    // awaited before the next chunk starts.
                    kotlinx.coroutines.coroutineScope {
                        content
                            .take(24)
                            .chunked(6)
                            .flatMap { chunk ->
                                chunk
                                    .map { item ->
                                        async {
                                            // A stored id is used first; otherwise details is
                                            // given 5 seconds, and a timeout yields an empty id.
                                            val tmdb = cachedTmdbId(item).takeIf(String::isNotEmpty) ?: withTimeoutOrNull(5_000) { details(item).tmdbForContent().toString() }.orEmpty()
                                            // Items without an id are kept; others are kept only
                                            // if recentCountAfter is positive, and the rest become
                                            // null and are dropped.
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
            // Items whose count is zero sort last (false before true), then higher counts first,
            // then original position. For example, counts 0, 3, 1 at indices 0, 1, 2 order as 1,
            // 2, 0. The first 20 are returned.
            enriched
                .mapIndexed { index, item -> item to index }
                .sortedWith(compareBy<Pair<AuraCatalog.Item, Int>> { it.first.recentCountAfter(cachedTmdbId(it.first), homeRecents) == 0 }
                    .thenByDescending { it.first.recentCountAfter(cachedTmdbId(it.first), homeRecents) }
                    .thenBy { it.second })
                .map(Pair<AuraCatalog.Item, Int>::first)
                .take(20)
        }
    }
}
