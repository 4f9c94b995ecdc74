/*
 * Suggestion source tied to one search snapshot. Each call reads the current query, category,
 * programme, hints and related flag from their states and passes them, with the item title, to
 * snapshot.suggest.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class SmartSwitchSuggestionLoader(
    private val snapshot: ChannelSearchIndex,
    private val item: AuraCatalog.Item?,
    private val query: MutableState<String>,
    private val sourceCategory: MutableState<String>,
    private val sourceProgramme: MutableState<String>,
    private val programmeHints: MutableState<Map<String, String>>,
    private val related: MutableState<Boolean>,
) : () -> List<AuraCatalog.Item> {
    /**
     * A null item is passed as an empty title.
     */
    override fun invoke(): List<AuraCatalog.Item> = snapshot.suggest(
        query.value,
        item?.title.orEmpty(),
        sourceCategory.value,
        sourceProgramme.value,
        programmeHints.value,
        related.value,
    )
}
