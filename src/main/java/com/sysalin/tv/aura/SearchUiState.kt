/*
 * Holds the search screen's Compose state: the grid scroll position, plus the query, the kind
 * filter starting at "all", the video-only toggle and the highlighted item, each observable on
 * change.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
class SearchUiState {
    val scroll = LazyGridState()
    var query by mutableStateOf("")
    var kind by mutableStateOf("all")
    var videoOnly by mutableStateOf(false)
    var highlighted by mutableStateOf<AuraCatalog.Item?>(null)
}
