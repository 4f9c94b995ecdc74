/*
 * Loads one folder's items into the shared map while holding a semaphore permit, then publishes
 * all collected items as an incomplete catalog state. Collection stops at 100000 entries, and a
 * failed load is ignored.
 */
package com.sysalin.tv.aura

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Single folder job loader.
 */
class LoadSearchCatalogFolderJob(
    private val permits: Semaphore,
    private val collected: LinkedHashMap<String, AuraCatalog.Item>,
    private val repository: AuraRepository,
    private val type: String,
    private val folder: AuraCatalog.Category,
) {
    suspend fun run() {
                permits.withPermit {
                    // The cap may already have been reached by other folder jobs while this one
                    // waited for a permit, so the load is skipped.
                    if (collected.size >= 100000) return@withPermit
                    try {
                        val items = repository.items(type, folder.id)
                        for (item in items) {
                            if (collected.size >= 100000) break
                            // A duplicate id replaces the value but keeps the entry's first
                            // position in the map.
                            collected[item.id] = item
                        }
                        repository.publishCatalog(
                            type,
                            category = null,
                            state = AuraRepository.CatalogLoadState(
                                rows = collected.values.toList(),
                                complete = false,
                            ),
                        )
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling the scope stops this job rather than being
                        // swallowed as a load failure.
                        throw e
                    } catch (_: Exception) {
                        // Best-effort — keep whatever we have collected so far.
                    }
                }
    }
}
