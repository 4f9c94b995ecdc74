/*
 * Loads live items for an id and falls back to an empty list when loading fails.
 */
package com.sysalin.tv.aura

import java.util.concurrent.CancellationException

internal suspend fun loadLiveItems(
    source: ArenaSource,
    id: String
): List<AuraCatalog.Item> = try {
    source.repo.items("live", id)
} catch (e: CancellationException) {
    throw e
} catch (_: Exception) {
    emptyList()
}
