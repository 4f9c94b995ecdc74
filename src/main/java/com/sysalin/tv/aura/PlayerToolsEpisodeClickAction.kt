/*
 * Returns a click handler: series items start an asynchronous episode load into selectedEpisodes,
 * while other items play right away with whatever episode list is currently selected.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun PlayerToolsEpisodeClickAction(
    item: AuraCatalog.Item,
    scope: CoroutineScope,
    play: (AuraCatalog.Item, List<AuraCatalog.Item>) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    repo: AuraRepository,
    selectedEpisodes: MutableState<List<AuraCatalog.Item>>,
): () -> Unit = {
    if (item.type == "series") {
        // Set before launch; the load task clears busy in its finally block.
        busy.value = true
        error.value = ""
        scope.launch {
            PlayerToolsLoadEpisodesTask(repo, item, selectedEpisodes, error, busy)
        }
    } else {
        play(item, selectedEpisodes.value)
    }
}
