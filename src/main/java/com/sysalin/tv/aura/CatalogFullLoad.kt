/*
 * Loads one type's catalog items for the currently selected category from the repository.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class CatalogFullLoad(
    private val type: String,
    private val ui: CatalogUiState,
    private val repo: AuraRepository,
    private val categoryState: MutableState<String>,
) : suspend (CoroutineScope) -> List<AuraCatalog.Item> {

    override suspend fun invoke(scope: CoroutineScope): List<AuraCatalog.Item> {
        // For series with the year2026 flag set, loadForSearch runs before the category items are
        // read.
        if (type == "series" && ui.year2026.value) {
            repo.loadForSearch(type)
        }
        return repo.items(type, categoryState.value)
    }

}
