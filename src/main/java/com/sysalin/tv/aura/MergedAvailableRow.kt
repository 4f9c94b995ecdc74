package com.sysalin.tv.aura

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Loads the items of one live category while holding a permit. */
class MergedAvailableRow(
    private val permits: Semaphore,
    private val repository: AuraRepository,
    private val id: String,
) {
    /**
     * Waits for a permit, so callers sharing this semaphore limit concurrent category loads.
     */
    suspend fun run(): List<AuraCatalog.Item> = permits.withPermit<List<AuraCatalog.Item>> {
        repository.items("live", id)
        }
}
