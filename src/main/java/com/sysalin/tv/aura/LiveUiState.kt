package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable state and scroll controllers for the live-TV surface.
 */
class LiveUiState {
    var category by mutableStateOf<String?>(null)
    var query by mutableStateOf("")
    var guide by mutableStateOf(false)
    var focusedId by mutableStateOf<String?>(null)

    /** The live channel to return to, and a counter bumped to signal a return. */
    var returnChannel by mutableStateOf<AuraCatalog.Item?>(null)
    /**
     * Bumped on every return so observers react even when returnChannel is set to the same channel
     * again, which alone would not register as a state change.
     */
    var returnPulse by mutableIntStateOf(0)
    val channelScroll = LazyListState()
    val guideScroll = LazyListState()
    /** Selected PPV league. */
    var ppvLeague by mutableStateOf("")
    val folders = ArtworkPickerState()
    val folderScroll = LazyListState()
    /** Backdrop scene key, "entertainment" by default. */
    var backdrop by mutableStateOf("entertainment")
}
