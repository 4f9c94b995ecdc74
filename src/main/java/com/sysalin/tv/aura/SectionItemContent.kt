/*
 * Renders one section label as an AuraSection, marked selected when it equals the shared section
 * state; clicking stores the label there.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SectionItemContent(
    private val items: List<String>,
    private val section: MutableState<String>
) {
    @Composable
    operator fun invoke(receiver: LazyItemScope, index: Int) {
        val label = items[index]
        // Keyed on label, the click lambda stays the same across recompositions until the label
        // changes.
        AuraSection(label, section.value == label, remember(label) { { section.value = label } })
    }
}
