package com.sysalin.tv.aura

/** Builds the live index: items grouped by category in scan order. */
internal class MergedAvailableIndex(
    private val all: List<AuraCatalog.Item>,
) {
    /**
     * The index counts as uncategorized when every item's category is blank
     * (or there are no items).
     */
    fun run(): AuraRepository.LiveIndex =
        AuraRepository.LiveIndex(
            rows = all,
            byCategory = all.groupBy { it.category },
            complete = !all.all { it.category.isBlank() },
        )
}
