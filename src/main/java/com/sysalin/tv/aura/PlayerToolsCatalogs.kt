package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.loadPlayerToolsCatalogs(repository: AuraRepository, catalogParts: MutableState<Map<String, AuraRepository.CatalogLoadState>>) {
    // Loads all three types at once; each collector keeps its part current while the scope lives.
    listOf("live", "movies", "series").map { type -> launch { repository.searchStream(type).collect(PlayerToolsCatalogCollector(type, catalogParts)) } }
}
