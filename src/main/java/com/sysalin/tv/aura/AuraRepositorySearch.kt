/*
 * Merges direct index matches with matches on English-edition names for the query, both kept only
 * where adult access allows, then ranks them with CatalogSearchPolicy.
 */
package com.sysalin.tv.aura

internal suspend fun AuraRepository.searchRows(
    rows: List<AuraCatalog.Item>,
    query: String,
    limit: Int,
): List<AuraCatalog.Item> {
    if (rows.isEmpty() || query.isBlank()) return emptyList()
    val index = preparedSearch.get(rows)
    val pool = index.find(query, limit) { item -> AdultAccess.allowed(session, item) }
    val aliases = index.aliasMatches(
        EnglishEditions.matchingNames(query),
        limit,
    ) { item -> AdultAccess.allowed(session, item) }
    // The ranking also sees each item's cached English title, or empty text when none is cached.
    return CatalogSearchPolicy.find(pool + aliases, query, limit) { item ->
        EnglishEditions.cached(item)?.title.orEmpty()
    }
}
