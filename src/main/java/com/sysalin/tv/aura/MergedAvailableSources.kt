package com.sysalin.tv.aura

/** Merges the items of the given categories, keeping the first item per id. */
internal class MergedAvailableSources(
    private val sources: List<String>,
    private val index: AuraRepository.LiveIndex,
) {
    fun run(): List<AuraCatalog.Item> {
// Missing categories add nothing; source order decides which duplicate survives.
return sources.flatMap { s -> index.byCategory[s].orEmpty() }.distinctBy { it.id }
    }
}
