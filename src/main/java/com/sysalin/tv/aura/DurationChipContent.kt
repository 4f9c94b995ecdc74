/*
 * Renders the chip at a lazy-list index, shown selected while the shared duration state holds its
 * value, which a click writes.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Item content for the duration chips; selecting a chip sets the duration.
class DurationChipContent(
    private val items: List<Pair<String, String>>,
    private val duration: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val (durationValue, durationLabel) = items[index]
        val selected = duration.value == durationValue
        // Keyed on the value, so the click lambda is kept across recompositions and rebuilt only
        // when this index holds a different value.
        val onSelect = remember(durationValue) { { duration.value = durationValue } }
        Chip(durationLabel, selected, onClick = onSelect)
    }
}
