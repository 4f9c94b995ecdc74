package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens an item chosen in a page: a movie or series opens its detail; a channel plays in the full
 * player; an episode plays with the rest of its series queued. The page's focus is held until the
 * detail or the player closes.
 */
internal fun openItem(
    focusMemory: FocusMemory,
    engine: AuraEngine,
    scope: CoroutineScope,
    library: AuraLibrary,
    repo: AuraRepository,
    mini: MutableState<Boolean>,
    full: MutableState<Boolean>,
    detail: MutableState<AuraCatalog.Item?>,
    item: AuraCatalog.Item,
) {
    focusMemory.suspended = true
    if (item.type == "movies" || item.type == "series") {
        detail.value = item
        return
    }
    detail.value = null
    mini.value = false
    full.value = true
    if (item.type != "episode") return engine.play(item)
    scope.launch { engine.play(item, episodeSequence = runCatching { repo.sequence(item) }.getOrDefault(emptyList())) }
}

internal fun auraRootOpen(
    focusMemory: FocusMemory,
    engine: AuraEngine,
    scope: CoroutineScope,
    library: AuraLibrary,
    repo: AuraRepository,
    mini: MutableState<Boolean>,
    full: MutableState<Boolean>,
    detail: MutableState<AuraCatalog.Item?>,
    item: AuraCatalog.Item,
) = openItem(focusMemory, engine, scope, library, repo, mini, full, detail, item)

internal fun showTitleDetails(
    focusMemory: FocusMemory,
    engine: AuraEngine,
    scope: CoroutineScope,
    library: AuraLibrary,
    repo: AuraRepository,
    miniState: MutableState<Boolean>,
    fullState: MutableState<Boolean>,
    detailState: MutableState<AuraCatalog.Item?>,
    item: AuraCatalog.Item,
) = openItem(focusMemory, engine, scope, library, repo, miniState, fullState, detailState, item)
