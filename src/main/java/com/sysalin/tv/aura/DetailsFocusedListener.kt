/*
 * On each focus change, stores the isFocused flag in the given Boolean state; the class is private
 * to this file.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class DetailsFocusedListener(
    private val setFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    
    override fun invoke(state: FocusState) {
        setFocused.value = state.isFocused
    }
}
