/*
 * Hands a query and media type to the catalog index's candidate lookup.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal suspend fun linkedCandidates(
    index: TmdbCatalogIndex,
    query: JSONObject,
    media: String,
): List<AuraCatalog.Item> = index.candidates(query, media)
