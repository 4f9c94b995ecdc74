/*
 * Orders matches by release-order key, highest first; among equal keys, items whose category name
 * matches the English label pattern come first.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal fun sortCatalogMatches(matches: List<AuraCatalog.Item>, categories: MutableState<List<AuraCatalog.Category>>) =
    matches
        .map { it to ReleaseOrder.key(it.releaseDate, it.title) }
        .let { rowsByKey ->
            val englishCategoryIds = categories.value
                .filter { englishCatalogLabel.containsMatchIn(it.name) }
                .map { it.id }
                .toSet()
            // sortedWith is stable, so items tied on both keys keep their input order.
            rowsByKey
                .sortedWith(
                    compareByDescending<Pair<AuraCatalog.Item, Int>> { it.second }
                        .thenByDescending { it.first.category in englishCategoryIds },
                )
                .map { it.first }
        }
