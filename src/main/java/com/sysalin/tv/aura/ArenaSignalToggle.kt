/*
 * Tracks which signal holds focus: when this signal gains focus, its key is recorded.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class ArenaSignalToggle(
    private val signal: ArenaSignal,
    private val focusedSignalKey: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) {
            focusedSignalKey.value = signal.key
        } else if (focusedSignalKey.value == signal.key) {
            focusedSignalKey.value = null
        }
    }
}
