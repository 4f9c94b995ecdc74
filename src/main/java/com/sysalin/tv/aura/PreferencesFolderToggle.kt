/*
 * A click handler that toggles a folder id in the hidden set stored under type, replacing that map
 * entry, and then clears the message. The set is built from the hidden snapshot given at
 * construction.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class PreferencesFolderToggle(private val type: String, private val hidden: Set<String>, private val folder: AuraCatalog.Category, private val choicesState: MutableState<Map<String, Set<String>>>, private val messageState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        choicesState.value = choicesState.value + (type to if (hidden.contains(folder.id)) (hidden - folder.id) else (hidden + folder.id))
        messageState.value = ""
    }
}
