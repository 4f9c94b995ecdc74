/*
 * Starts one async MergedAvailableRow run per source and returns their rows in the same order as
 * sources.
 */
package com.sysalin.tv.aura

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

/** At most three source fetches run concurrently. */
internal suspend fun CoroutineScope.mergedAvailableRows(
    sources: List<String>,
    repository: AuraRepository,
): List<List<AuraCatalog.Item>> {
    // Each call makes a new three-permit semaphore and shares it across that call's runs.
    val slots = Semaphore(3)
    return sources.map { source -> async { MergedAvailableRow(slots, repository, source).run() } }.awaitAll()
}
