/*
 * Shows the chip for the (code, label) pair at the given index of a lazy row. It is selected when
 * the code equals the library's audio language.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AudioLanguageChipItem(
    private val items: List<Pair<String, String>>,
    private val library: AuraLibrary,
    private val engine: AuraEngine
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val (code, label) = items[i]
        Chip(
            text = label,
            selected = library.audioLanguage() == code,
            onClick = remember(engine, code) { audioPreferenceChoice(engine, code) }
        )
    }
}
