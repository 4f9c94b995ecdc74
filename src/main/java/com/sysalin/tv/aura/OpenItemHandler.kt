/*
 * Wraps openItem in a one-argument callback that captures the focus memory, engine, scope,
 * library, repository and mini, full and detail states, so callers pass only the chosen item.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun openItemHandler(focusMemory: FocusMemory, engine: AuraEngine, scope: CoroutineScope, library: AuraLibrary, repo: AuraRepository, mini: MutableState<Boolean>, full: MutableState<Boolean>, detail: MutableState<AuraCatalog.Item?>): (AuraCatalog.Item) -> Unit = { item ->
    openItem(focusMemory, engine, scope, library, repo, mini, full, detail, item)
}
