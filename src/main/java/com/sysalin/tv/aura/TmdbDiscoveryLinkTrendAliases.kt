/*
 * Picks one catalog item for an alias object through TrendLinkPolicy, using a caller-supplied id
 * map.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

fun trendAliasChoice(
    aliases: JSONObject,
    catalog: List<AuraCatalog.Item>,
    resolved: Map<String, String>
): AuraCatalog.Item? = TrendLinkPolicy.choose(aliases, catalog, resolved)
