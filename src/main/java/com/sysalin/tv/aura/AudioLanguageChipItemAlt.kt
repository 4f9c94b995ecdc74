package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// One chip per (code, label) pair of the audio language row; selected when it is the library's audio language.
private class AudioLanguageChipItemAlt(
    private val items: List<Pair<String, String>>,
    private val library: AuraLibrary,
    private val engine: AuraEngine
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val (code, label) = items[i]
        // The remember keys on engine and code rebuild the action only when one of them changes.
        Chip(
            text = label,
            selected = library.audioLanguage() == code,
            onClick = remember(engine, code) { audioPreferenceChoice(engine, code) }
        )
    }
}
