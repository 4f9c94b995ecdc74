/*
 * Click handler that first marks the item as selected by its id, then calls play with it.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class DetailsSequencePlay(
    private val e: AuraCatalog.Item,
    private val play:(AuraCatalog.Item, Boolean, List<AuraCatalog.Item>) -> Unit,
    private val sequence: List<AuraCatalog.Item>,
    private val selected: MutableState<String>
) : () -> Unit {
    
    override fun invoke() {
        selected.value = e.id
        // Play receives false as its flag and the whole sequence, not just this item.
        play(e, false, sequence)
    }
}
