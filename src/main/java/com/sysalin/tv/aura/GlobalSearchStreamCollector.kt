package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores every list emitted by a catalog type's search stream as that type's load state.
 */
internal class GlobalSearchStreamCollector(
    private val type: String,
    private val streams: MutableState<Map<String, AuraRepository.CatalogLoadState>>
) : FlowCollector<List<AuraCatalog.Item>> {
    override suspend fun emit(value: List<AuraCatalog.Item>) {
        // Builds a new map so earlier types' entries stay, while this type's previous list is
        // replaced.
        streams.value = streams.value + (type to AuraRepository.CatalogLoadState(value))
    }
}
