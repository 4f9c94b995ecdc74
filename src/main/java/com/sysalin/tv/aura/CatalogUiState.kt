/*
 * Holds the catalog screen's toggle, category, search text, sort, highlighted item and grid scroll
 * position as Compose state, so reads during composition recompose when they change. restore
 * exposes a private state as a plain property.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.mutableStateOf

class CatalogUiState {
    val year2026 = mutableStateOf(false)
    val category = mutableStateOf<String?>(null)
    val query = mutableStateOf("")
    val sort = mutableStateOf("Newest releases")
    val highlighted = mutableStateOf<AuraCatalog.Item?>(null)
    val grid = LazyGridState()
    private val restoreState = mutableStateOf(false)
    var restore: Boolean
        get() = restoreState.value
        set(value) { restoreState.value = value }
}
