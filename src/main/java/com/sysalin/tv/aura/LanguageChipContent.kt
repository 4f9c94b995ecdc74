/*
 * Draws the chip for one lazy-list index, marked selected when the shared language state equals
 * its value, and sets that state on click.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Item content for the language chips; selecting a chip sets the language.
class LanguageChipContent(
    private val items: List<Pair<String, String>>,
    private val language: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val (languageValue, languageLabel) = items[index]
        val selected = language.value == languageValue
        // Keyed on the value, so recomposition reuses the same click lambda until the pair at this
        // index holds another value.
        val onSelect = remember(languageValue) { { language.value = languageValue } }
        Chip(languageLabel, selected, onClick = onSelect)
    }
}
