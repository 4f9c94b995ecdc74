/*
 * Launches one folder job per category in the given scope and suspends until all of them finish.
 * The jobs share one semaphore, so its permit count limits how many folder loads run at once.
 */
package com.sysalin.tv.aura

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class LoadSearchCatalogJob(
    private val folders: List<AuraCatalog.Category>,
    private val permits: Semaphore,
    private val collected: LinkedHashMap<String, AuraCatalog.Item>,
    private val repository: AuraRepository,
    private val type: String,
) {
    suspend fun run(scope: CoroutineScope) {
        folders
                    .map { folder ->
                        scope.launch {
                            LoadSearchCatalogFolderJob(permits, collected, repository, type, folder).run()
                        }
                    }
                    .joinAll()
    }
}
