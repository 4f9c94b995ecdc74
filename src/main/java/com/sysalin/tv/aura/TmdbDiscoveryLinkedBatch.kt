/*
 * Links every row of a batch concurrently, one async child per row, and keeps the results in batch
 * order.
 */
package com.sysalin.tv.aura

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

/**
 * A row that fails to link stays in the list as a null entry.
 */
internal suspend fun CoroutineScope.linkedBatch(
    batch: List<JSONObject>,
    discovery: TmdbDiscovery,
    index: TmdbCatalogIndex,
    media: String,
): List<AuraCatalog.Item?> = batch.map { row -> async { linkedItem(discovery, row, index, media) } }.awaitAll()
