package com.sysalin.tv.aura

/** Builds the live index: items grouped by category in scan order. */
class MergedAvailableIndex(
    private val all: List<AuraCatalog.Item>,
) {
    /**
     * The index counts as uncategorized when every item's category is blank
     * (or there are no items).
     */
    fun run(): AuraRepository.LiveIndex =
        AuraRepository.LiveIndex(
            all = all,
            byCategory = all.groupBy { it.category },
            uncategorized = all.all { it.category.isBlank() },
        )
}
