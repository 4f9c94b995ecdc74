package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plays a title from its details in the full player: a movie or an episode as it is; a series
 * from the episode last watched (else its first), with its episodes queued for what comes next.
 */
internal fun playTitle(
    engine: AuraEngine,
    scope: CoroutineScope,
    miniState: MutableState<Boolean>,
    fullState: MutableState<Boolean>,
    focusMemory: FocusMemory,
    library: AuraLibrary,
    repo: AuraRepository,
    detailState: MutableState<AuraCatalog.Item?>,
    item: AuraCatalog.Item,
) {
    focusMemory.suspended = true
    miniState.value = false
    fullState.value = true
    if (item.type == "movies") return engine.play(item)
    scope.launch {
        val sequence = runCatching { PlayTitleSequence(repo.details(item), detailState.value ?: item)(this) }.getOrDefault(emptyList())
        val first = if (item.type == "series") sequence.firstOrNull { library.position(it) > 0 } ?: sequence.firstOrNull() else item
        first?.let { engine.play(it, episodeSequence = sequence) }
    }
}
