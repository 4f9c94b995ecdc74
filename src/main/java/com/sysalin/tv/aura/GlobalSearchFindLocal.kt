/*
 * Searches local items for the term through the shared policy, supplying each item's cached
 * English title or empty text.
 */
package com.sysalin.tv.aura

internal fun globalSearchFindLocal(local: List<AuraCatalog.Item>, term: String) =
    CatalogSearchPolicy.find(local, term, 120) { item ->
        EnglishEditions.cached(item)?.title.orEmpty()
    }
