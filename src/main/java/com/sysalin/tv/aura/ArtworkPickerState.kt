/*
 * Tracks the focused picker entry, null when none is focused, alongside the picker list's scroll
 * position.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ArtworkPickerState {
    var focused by mutableStateOf<String?>(null)
    val scroll = LazyListState()
}
