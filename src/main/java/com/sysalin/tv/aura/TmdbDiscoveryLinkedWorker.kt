/*
 * Runs the candidate lookup on Dispatchers.Default; linkedItem passes it to linkTrend as the
 * lookup for each query.
 */
package com.sysalin.tv.aura

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun linkedWorker(
    index: TmdbCatalogIndex,
    query: JSONObject,
    media: String,
): List<AuraCatalog.Item> = withContext(Dispatchers.Default) { linkedCandidates(index, query, media) }
