/*
 * Binds playback dependencies once, so the object can be passed wherever a function taking a
 * catalog item is expected.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PlayTitleAction(
    private val engine: AuraEngine,
    private val scope: CoroutineScope,
    private val miniState: MutableState<Boolean>,
    private val fullState: MutableState<Boolean>,
    private val focusMemory: FocusMemory,
    private val library: AuraLibrary,
    private val repo: AuraRepository,
    private val detailState: MutableState<AuraCatalog.Item?>
) : (AuraCatalog.Item) -> Unit {
    override fun invoke(item: AuraCatalog.Item) {
        // Each call forwards the same bound states and services, and only the item changes.
        playTitle(engine, scope, miniState, fullState, focusMemory, library, repo, detailState, item)
    }
}
