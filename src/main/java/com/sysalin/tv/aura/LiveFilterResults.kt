/*
 * Lists the channels that match a league.
 */
package com.sysalin.tv.aura

import com.sysalin.tv.aura.AuraCatalog.Item

internal class LiveFilterResults(
    private val all: List<Item>,
    private val league: String,
    private val names: Map<String, String>,
) {
    operator fun invoke(): List<Item> =
        all.filter { PpvFolders.matchesLive(league, it.title, names[it.category].orEmpty()) }
            .distinctBy { it.id }
}
