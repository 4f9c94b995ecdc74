/*
 * Gathers repository hits from every catalog plus the local items, drops those AdultAccess rejects
 * for the session, then reranks the combined pool with the shared search policy.
 */
package com.sysalin.tv.aura

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.globalSearchMatches(
    catalogs: List<List<AuraCatalog.Item>>,
    repo: AuraRepository,
    term: String,
    local: List<AuraCatalog.Item>
): List<AuraCatalog.Item> {
    val pools = catalogs.map { catalog ->
        ensureActive()
        repo.search(catalog, term, 120)
    }.flatten() + local
    val eligible = pools.filter { AdultAccess.allowed(repo.session, it) }
    return CatalogSearchPolicy.find(eligible, term, 120) { item ->
        EnglishEditions.cached(item)?.title.orEmpty()
    }
}
