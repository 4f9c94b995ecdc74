/*
 * Searches rows for the current query, limited to 60, supplying each row's cached English-edition
 * title.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

fun findPlayerToolsHits(rows: List<AuraCatalog.Item>, query: MutableState<String>) =
    CatalogSearchPolicy.find(rows, query.value, 60) { EnglishEditions.cached(it)?.title.orEmpty() }
