/*
 * Keeps arena filters, tab and selection as Compose state, so any change recomposes the screens
 * that read them.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ArenaUiState {
    var query by mutableStateOf("")
    var sport by mutableStateOf("Soccer")
    var league by mutableStateOf("")
    var tab by mutableStateOf("Hoy")
    var selected by mutableStateOf("")
    /**
     * Created once per instance, so scroll positions persist for as long as this object is kept.
     */
    val scroll = LazyListState()
    val grid = LazyGridState()
    val sportsPicker = ArtworkPickerState()
}
