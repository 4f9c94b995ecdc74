/*
 * Shows a person result as a full-width chip. A click passes the person and the four shared states
 * to TmdbExplorerPersonClick.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class PersonChipItem(private val items: List<Any?>, private val actor: MutableState<Any?>, private val people: MutableState<Any?>, private val nonce: MutableIntState, private val action: MutableState<Any?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Each item must be a DiscoveryPerson, or this cast throws.
        val person = items[index] as DiscoveryPerson
        // If knownFor is blank, the label is only the name; otherwise a dot separator is added, so
        // "X" and "Acting" give "X · Acting".
        val label = person.name + person.knownFor.ifBlank { "" }.let { if (it.isBlank()) "" else " · $it" }
        val modifier = Modifier.fillMaxWidth()
        val click = TmdbExplorerPersonClick(person, actor, people, nonce, action)
        // The second argument is always false, so person chips never show as selected.
        Chip(label, false, null, false, modifier, click, composer, 24576, 14)
    }
}
