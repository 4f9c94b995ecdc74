/*
 * Sorts items by lowercased title when alpha is true, otherwise by added in descending order.
 */
package com.sysalin.tv.aura

internal fun sortCatalogRows(rows: List<AuraCatalog.Item>, alpha: Boolean) =
    if (alpha) rows.sortedBy { it.title.lowercase() } else rows.sortedByDescending { it.added }
