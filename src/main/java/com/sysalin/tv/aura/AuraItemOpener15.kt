/*
 * Wraps the arguments of auraRootOpen in a function object, so that an item-open callback can be
 * passed around as a single (AuraCatalog.Item) -> Unit value.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AuraItemOpener15(
    private val focusMemory: FocusMemory,
    private val engine: AuraEngine,
    private val scope: CoroutineScope,
    private val library: AuraLibrary,
    private val repository: AuraRepository,
    private val mini: MutableState<Boolean>,
    private val full: MutableState<Boolean>,
    private val detail: MutableState<AuraCatalog.Item?>,
) : (AuraCatalog.Item) -> Unit {
    /**
     * Passes every constructor value unchanged, plus the given item; the class keeps no state of
     * its own beyond those values.
     */
    override fun invoke(item: AuraCatalog.Item) {
        auraRootOpen(focusMemory, engine, scope, library, repository, mini, full, detail, item)
    }
}
