/*
 * Shows the chip at a lazy-list index, selected while the shared mode state holds its value; a
 * click stores that value.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Item content for the mode chips; selecting a chip sets the mode.
class ModeChipContent(
    private val items: List<Pair<String, String>>,
    private val mode: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val (modeValue, modeLabel) = items[index]
        val selected = mode.value == modeValue
        // Keyed on the value, so the click lambda is reused across recompositions and is recreated
        // only when the value changes.
        val onSelect = remember(modeValue) { { mode.value = modeValue } }
        Chip(modeLabel, selected, onClick = onSelect)
    }
}
