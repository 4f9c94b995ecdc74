/*
 * When invoked as a no-argument callback, writes a fixed mood into the shared mood state.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

private class SurprisePickerMoodChoice(
    private val moodState: MutableState<String>,
    private val mood: String,
) : () -> Unit {
    override fun invoke() {
        moodState.value = mood
    }
}
