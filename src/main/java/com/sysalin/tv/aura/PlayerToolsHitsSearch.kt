/*
 * Runs the repository search over the loaded rows with the current query, limited to 60.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

suspend fun searchPlayerToolsHits(repository: AuraRepository, catalog: AuraRepository.CatalogLoadState, query: MutableState<String>) =
    repository.search(catalog.rows, query.value, 60)
