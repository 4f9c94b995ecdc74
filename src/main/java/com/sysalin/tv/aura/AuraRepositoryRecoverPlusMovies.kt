/*
 * Fetches every folder in the batch concurrently with no cap, returning item lists in batch order,
 * with null where a folder failed.
 */
package com.sysalin.tv.aura

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun AuraRepository.recoverPlusMovieResults(
    batch: List<AuraCatalog.Category>,
    type: String,
): List<List<AuraCatalog.Item>?> = coroutineScope {
    batch.map { folder -> async { recoverPlusFolderItems(type, folder) } }.awaitAll()
}
