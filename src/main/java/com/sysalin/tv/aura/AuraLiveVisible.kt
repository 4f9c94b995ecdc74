/*
 * Computes the channels to show. An empty query uses all channels and any other query uses search
 * results. Items that adult access disallows are dropped, and so are items from other leagues when
 * a PPV category has a league set.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal suspend fun auraLiveVisible(
query: String,  
repo: AuraRepository,  
channels: MutableState<List<AuraCatalog.Item>>,  
ppvCategory: Boolean,  
league: String): List<AuraCatalog.Item> {
    // Emptiness is judged on the text after SearchTextPolicy processes it, not on the raw query.
    val source = if (SearchTextPolicy.query(query).empty()) channels.value else repo.search(channels.value, query, 100000)
    val next = source
        .asSequence()
        .filter { AdultAccess.allowed(repo.session, it) }
        .filter { !ppvCategory || league.isBlank() || PpvFolders.league(it.title) == league }
        .toList()
    // Only the first 30 titles are run through ChannelNames.clean; the results are discarded.
    next.take(30).forEach { ChannelNames.clean(it.title) }
    return next
}
