/*
 * Flow collector that stores each emitted item list for one catalog type in shared state, keeping
 * the entries of other types.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerToolsCatalogCollector(
    private val type: String,
    private val catalogParts: MutableState<Map<String, AuraRepository.CatalogLoadState>>,
) : FlowCollector<List<AuraCatalog.Item>> {

    override suspend fun emit(items: List<AuraCatalog.Item>) {
        catalogParts.value = catalogParts.value + (type to AuraRepository.CatalogLoadState(items))
    }
}
