/*
 * Merges per-part search hits in map value order; an empty parts map yields an empty list.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun PlayerToolsHitsCollector(
    scope: CoroutineScope,
    catalogParts: MutableState<Map<String, AuraRepository.CatalogLoadState>>,
    repository: AuraRepository,
    query: MutableState<String>,
): List<AuraCatalog.Item> {
    // Searches every loaded catalog part in parallel and merges the hits.
    return catalogParts.value.values.map { part ->
        scope.async {
            // Any failing search makes awaitAll throw, so no partial list is returned.
            searchPlayerToolsHits(repository, part, query)
        }
    }.awaitAll().flatten()
}
