/*
 * When invoked as a no-argument callback, writes a fixed duration id into the shared duration
 * state.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

private class SurprisePickerDurationChoice(
    private val durationState: MutableState<String>,
    private val durationId: String,
) : () -> Unit {
    override fun invoke() {
        durationState.value = durationId
    }
}
