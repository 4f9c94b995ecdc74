/*
 * Wraps showTitleDetails as a catalog-item callback that captures focus memory, the engine and
 * scope, the library, the repository and the three UI states, so callers supply only the item.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShowDetailsAction(
    private val focusMemory: FocusMemory,
    private val engine: AuraEngine,
    private val scope: CoroutineScope,
    private val library: AuraLibrary,
    private val repo: AuraRepository,
    private val miniState: MutableState<Boolean>,
    private val fullState: MutableState<Boolean>,
    private val detailState: MutableState<AuraCatalog.Item?>
) : (AuraCatalog.Item) -> Unit {
    override fun invoke(item: AuraCatalog.Item) {
        // Named arguments tie each captured value to its parameter by name, so the order of the
        // constructor properties does not matter.
        showTitleDetails(
            focusMemory = focusMemory,
            engine = engine,
            scope = scope,
            library = library,
            repo = repo,
            miniState = miniState,
            fullState = fullState,
            detailState = detailState,
            item = item
        )
    }
}
