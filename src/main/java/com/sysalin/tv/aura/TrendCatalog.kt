/*
 * Returns the trending items for "movies" or "series", reusing an in-memory snapshot for up to
 * fifteen minutes unless force is set. On a refresh it loads every category that
 * RecentMovieCategory accepts, fetching each from the API on the IO dispatcher. It then merges the
 * results, removes duplicate ids and saves them as a new timestamped snapshot.
 */
package com.sysalin.tv.aura

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AuraRepository.trendCatalog(type: String, force: Boolean): List<AuraCatalog.Item> {
    require(type in listOf("movies", "series"))
    val snapshot = trendCategorySnapshots[type]
    // The window is 15 * 60_000L = 900000 ms, so a snapshot taken 14 minutes ago is returned as it
    // is.
    if (!force && snapshot != null && System.currentTimeMillis() - snapshot.first < 15 * 60_000L) {
        return snapshot.second
    }
    val categories = categories(type)
    val targets = categories.filter { RecentMovieCategory.matches(it.name, type) }
    if (targets.isEmpty()) {
        val label = if (type == "series") "Series 2026" else "Estrenos 2026"
        error("No se encontró $label en esta cuenta")
    }
    val collected = mutableListOf<AuraCatalog.Item>()
    targets.forEach { category ->
        val key = "$type:${category.id}"
        // Per-category cache is only reused on a first, non-forced load; a stale snapshot refetches everything.
        val cached = if (!force && snapshot == null) synchronized(cache) { cache[key] } else null
        val loaded = cached ?: withContext(Dispatchers.IO) {
            AuraApiClient.catalog(session.service, session.user, session.password, type, category.id)
        }.also { rows -> synchronized(cache) { cache[key] = rows } }
        collected += loaded
    }
    // Items can appear in more than one category, and distinctBy keeps the first one found in
    // category order.
    val unique = collected.distinctBy { it.id }
    trendCategorySnapshots[type] = System.currentTimeMillis() to unique
    return unique
}
