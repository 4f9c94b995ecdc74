/*
 * Passes each focus change into the shared focused flag and selects this movie on gaining focus.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class MovieEndFocusListener(
    private val movie: AuraCatalog.Item,
    private val focused: MutableState<Boolean>,
    private val selected: MutableState<AuraCatalog.Item>
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        focused.value = it.isFocused
        // Losing focus leaves the selection as it is, on the last focused movie.
        if (focused.value) selected.value = movie
    }
}
