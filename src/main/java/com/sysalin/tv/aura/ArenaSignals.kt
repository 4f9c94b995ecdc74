package com.sysalin.tv.aura

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Resolves the playlist channels that can carry an event, across all sources.
// Without a query (and without `all`) only matched, addon-listed or confirmed
// channels are kept; with a query every indexed item matching it is a candidate.
internal fun arenaSignals(
    event: ArenaEvent,
    sources: List<ArenaSource>,
    confirm: ArenaConfirmations,
    query: String = "",
    all: Boolean = false,
    hints: Map<String, Map<String, String>> = emptyMap(),
    dailyOnly: Boolean = false,
): List<ArenaSignal> {
    val eventCountry = ArenaFolders.leagueCountry(event.league, event.leagueCountry)
    val confirmed = confirm.keys(event)
    val addonBy = event.channels.associateBy { ArenaPolicy.channelKey(it.name) }
    val wanted = SearchTextPolicy.query(query)
    val searched = wanted.empty().not()
    val teams = EventSearch.pair(event.home, event.away)
    val queryPair = EventSearch.parse(query)
    val out = mutableListOf<ArenaSignal>()
    sources.forEach { source ->
        val folderHints = if (eventCountry.isBlank()) emptySet() else setOf(eventCountry)
        // Event matching:
        // - daily: only today's EPG index;
        // - idle: hits ranked 50 or better, plus addon-listed and confirmed channels;
        // - real search/all-event: every indexed item is a candidate.
        val deepHits = (if (dailyOnly) source.dailyIndex else source.deep)?.find(
            teams, folderHints, hints[source.identity].orEmpty(), true
        )?.associateBy { it.item.id } ?: emptyMap()
        val candidates = if (all || searched) source.index
        else {
            val ids = linkedSetOf<String>()
            ids += deepHits.filterValues { it.rank <= 50 }.keys
            // Channels the addon lists and confirmed keys, looked up in this
            // source's own index.
            addonBy.keys.forEach { key -> source.byKey[key].orEmpty().forEach { ids += it.item.id } }
            // Confirmed keys are "identity:id"; only this source's keys are used, and the id is
            // the text after the first colon.
            confirmed.filter { it.startsWith("${source.identity}:") }
                .forEach { ids += it.substringAfter(":") }
            ids.mapNotNull { source.byId[it] }
        }
        // With dailyOnly, only today's channel ids pass, even with all or a search.
        out += candidates.filter { !dailyOnly || it.item.id in source.dailyIds }.mapNotNull { item ->
            // Adult channels are always dropped, whatever the source or search text.
            if (LiveFolderPolicy.adult(item.folder.name) || LiveFolderPolicy.adult(item.item.title)) {
                return@mapNotNull null
            }
            val addonChannel = addonBy[item.key]
            // Hits whose title date does not fit the event's timestamp are discarded, so they
            // count as neither a team match nor ranked.
            val deepHit = deepHits[item.item.id]?.takeIf {
                EventSearch.dateCompatible(item.item.title, event.timestamp)
            }
            val signal = ArenaSignal(
                source, item.item, addonChannel != null, addonChannel?.country.orEmpty(), item.folder.name,
                folderRank = (deepHit?.rank ?: 70) +
                    if (item.folder.countries.contains(eventCountry)) 0 else 1,
                teamMatch = deepHit?.kind == EventSearch.Kind.TITLE,
                matchKind = deepHit?.kind,
            )
            // While searching, an item must match the normalised query or the parsed event query;
            // otherwise it is dropped even when listed or confirmed.
            if (searched && !wanted.matches(item.item.title) && !EventSearch.matches(queryPair, item.item.title)) {
                null
            } else if (searched || all || addonChannel != null || deepHit?.rank ?: 99 <= 50 || signal.key in confirmed) {
                signal
            } else null
        }
    }
    return out.sortedWith(
        // Daily channels with a team/title match, addon listing, EPG mention or
        // confirmation come first.
        compareByDescending<ArenaSignal> { it.source.dailyIds.contains(it.channel.id) && (it.teamMatch || it.listed || it.matchKind == EventSearch.Kind.EPG || it.key in confirmed) }
            // Confirmed channels beat unconfirmed ones.
            .thenByDescending { it.key in confirmed }
            // Exact phrase/title matches outrank programme mentions; EPG mentions
            // outrank name-only candidates.
            .thenBy { when (it.matchKind) { EventSearch.Kind.TITLE -> 0; EventSearch.Kind.EPG -> 1; else -> if (it.listed) 2 else 3 } }
            .thenBy { it.folderRank }
            .thenBy { it.channel.title },
    )
}

// Builds a source for every other service that has stored credentials.
internal suspend fun arenaPartners(context: Context, secure: SecureLogin, active: Int): List<ArenaSource> =
    withContext(Dispatchers.IO) {
        // The active service is skipped, and services without stored credentials give no source.
        AuraServices.ids().filter { it != active }.mapNotNull { id ->
            val stored = secure.read(id) ?: return@mapNotNull null
            val user = stored.optString("user"); val password = stored.optString("password")
            val gate = AuraSession(id, user, password)
            val repo = AuraRepository(gate, context)
            val library = AuraLibrary(context, gate)
            // The engine is created on the main thread.
            withContext(Dispatchers.Main) {
                ArenaSource(
                    repo, library,
                    AuraEngine(context.applicationContext, gate, library),
                    owned = true,
                )
            }
        }
    }
