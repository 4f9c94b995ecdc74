/*
 * Click action that writes its fixed id into the shared mode state.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

private class SetModeAction(
    private val id: String,
    private val mode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        mode.value = id
    }
}
