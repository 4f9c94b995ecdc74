/*
 * Maps discovery rows to catalog items by keeping, for each row, the first index candidate that
 * passes verification. Rows that have no such candidate are dropped.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal fun verifiedItems(
    rows: List<JSONObject>,
    index: TmdbCatalogIndex,
    type: String,
    discovery: TmdbDiscovery
): List<AuraCatalog.Item> = rows.mapNotNull { row ->
    index.candidates(row, if (type == "series") "tv" else "movie").firstOrNull { item ->
        TmdbCatalogIndex.verified(row, item, discovery.known(item), if (type == "series") "tv" else "movie")
    }
}
