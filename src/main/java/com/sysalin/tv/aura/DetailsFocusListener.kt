/*
 * Focus callback that copies whether its node is focused into a shared Boolean state, so
 * composables reading it recompose.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class DetailsFocusListener(
    private val setFocus: MutableState<Boolean>
) : (FocusState) -> Unit {
    
    override fun invoke(state: FocusState) {
        setFocus.value = state.isFocused
    }
}
