/*
 * Returns every catalog item that the alias query ranks above zero, keeping catalog order.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

fun trendAliasChoices(
    aliases: JSONObject,
    catalog: List<AuraCatalog.Item>,
    resolved: Map<String, String>
): List<AuraCatalog.Item> {
    val query = TitleMatchPolicy.Query(aliases)
    return catalog.filter { item ->
        val tmdbId = resolved[item.id]
        val edition = EnglishEditions.cached(item)
        query.rank(item, tmdbId, edition?.title) > 0
    }
}
