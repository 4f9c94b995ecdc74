/*
 * A click handler that sets the selected section state to this handler's label.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

private class PreferencesSectionSelect(private val label: String, private val sectionState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        sectionState.value = label
    }
}
