/*
 * Keeps only entries that look current: items whose date starts with a year must start with 2026,
 * and the rest, when outside the year categories, need a title match or a series premiere.
 */
package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun candidateEntries(
    entries: MutableState<List<AuraCatalog.Item>>,
    yearCategories: Set<String>,
    yearRegex: Regex,
    type: String,
    context: Context,
): List<AuraCatalog.Item> =
    entries.value.filter { item ->
        val date = item.releaseDate.orEmpty()
        when {
            // For example, "2025-11-02" is dropped and "2026-01" is kept.
            date.matches(Regex("[12][0-9]{3}.*")) -> date.startsWith("2026")
            item.category !in yearCategories -> yearRegex.containsMatchIn(item.title) ||
                (type == "series" && SeriesArtwork.isPremiere(context, item))
            else -> true
        }
    }
