/*
 * Scores every catalog item against a discovery row and returns the positive matches, best first.
 * A non-empty result is stored under the caller's key in quickCache.
 */
package com.sysalin.tv.aura

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal suspend fun TmdbDiscovery.quickMatch(
    row: JSONObject,
    type: String,
    rows: List<AuraCatalog.Item>,
    key: String
): List<AuraCatalog.Item> {
    val titles = listOf("title", "original_title", "name", "original_name")
        .map { TmdbCatalogIndex.normalize(row.optString(it)) }
        .filter { it.isNotBlank() }
        .toSet()
    val id = row.optString("id")
    // Throws IllegalArgumentException unless the id is a positive integer with no leading zero and
    // the row is not flagged adult.
    require(Regex("[1-9][0-9]*").matches(id) && !row.optBoolean("adult"))
    val date = row.optString(if (type == "movies") "release_date" else "first_air_date")
    val query = TitleMatchPolicy.Query(row)
    val out = rows.mapIndexedNotNull { index, item ->
        // Check for cancellation every 128 rows
        if (index % 128 == 0) currentCoroutineContext().ensureActive()
        val alternate = EnglishEditions.cached(item)
        // When the repository has no cached id, the cached English edition's id is used instead.
        val tmdbId = repo.cachedTmdbId(item).ifBlank { alternate?.id.orEmpty() }
        val score = query.rank(item, tmdbId, alternate?.title)
        if (score > 0) score to item else null
    }.sortedByDescending { it.first }.map { it.second }
    // Empty results are never cached, so they are recomputed on the next call.
    if (out.isNotEmpty()) synchronized(quickCache) { quickCache[key] = TmdbDiscovery.QuickResult(rows, out) }
    return out
}
