/*
 * Fetches the item's details, flattens them into selectedEpisodes, and writes an error message
 * when the list is empty or loading fails; busy always ends false.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun PlayerToolsLoadEpisodesTask(
    repo: AuraRepository,
    item: AuraCatalog.Item,
    selectedEpisodes: MutableState<List<AuraCatalog.Item>>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val detail = repo.details(item)
        selectedEpisodes.value = EpisodeSequence.flatten(detail, item)
        if (selectedEpisodes.value.isEmpty()) {
            error.value = "No hay episodios disponibles."
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not shown as a load error.
        throw e
    } catch (e: Exception) {
        error.value = "No pudimos abrir los episodios."
    } finally {
        busy.value = false
    }
}
