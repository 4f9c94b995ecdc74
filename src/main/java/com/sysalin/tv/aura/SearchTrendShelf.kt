/*
 * Pairs a type with the catalog items listed for it.
 */
package com.sysalin.tv.aura

internal data class SearchTrendShelf(
    val type: String,
    val entries: List<AuraCatalog.Item>
)
