/*
 * When invoked as a no-argument callback, writes a fixed genre into the shared genre state.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

private class SurprisePickerGenreChoice(
    private val genreState: MutableState<String>,
    private val genre: String,
) : () -> Unit {
    override fun invoke() {
        genreState.value = genre
    }
}
