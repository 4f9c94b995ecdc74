/*
 * Renders one lazy-list entry as a chip tied to a shared mood state, selected when its text equals
 * that state; clicking stores its text there.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Mood chip shown for each entry of the surprise picker's lazy list
@Composable
internal fun LazyItemScope.SurprisePickerMoodItem(
    index: Int,
    items: List<String>,
    moodState: MutableState<String>
) {
    // index must lie within items, or this throws.
    val chipText = items[index]
    val selected = moodState.value == chipText
    // Keyed on chipText, so the click lambda is rebuilt only when the text changes.
    val onClick: () -> Unit = remember(chipText) {
        { moodState.value = chipText }
    }

    Chip(
        text = chipText,
        selected = selected,
        onClick = onClick
    )
}
