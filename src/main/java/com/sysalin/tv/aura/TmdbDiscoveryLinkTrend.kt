/*
 * Picks one catalog item for a trend row through TrendLinkPolicy, using ids that discovery
 * supplies.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal fun trendChoice(row: JSONObject, direct: List<AuraCatalog.Item>, discovery: TmdbDiscovery): AuraCatalog.Item? =
    TrendLinkPolicy.choose(row, direct, discovery.trendCatalogIds(direct))
