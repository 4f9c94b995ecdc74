/*
 * Links a catalog item's public discovery rows to catalog entries. run loads the recommendation
 * index, tries a direct match for each row not yet in the shared found map, and publishes each hit
 * through PreviewTitlesPublisher into that map and the Compose states. Rows that miss are each
 * handed to a separately launched PreviewTitlesRowJob sharing the same map, aliases and index.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PreviewTitlesMatchJob(
    private val source: AuraRepository,
    private val item: AuraCatalog.Item,
    private val ready: Ref.IntRef,
    private val batch: DiscoveryResult,
    private val found: LinkedHashMap<String, Pair<AuraRepository, AuraCatalog.Item>>,
    private val repo: AuraRepository,
    private val visible: List<JSONObject>,
    private val linksState: MutableState<Map<String, Pair<AuraRepository, AuraCatalog.Item>>>,
    private val resultState: MutableState<DiscoveryResult?>,
    private val selectedState: MutableState<JSONObject?>,
    private val aliases: Map<JSONObject, Deferred<JSONObject?>>,
) {
    // Picks a candidate for the row, preferring cached TMDb IDs over the
    // catalog's own ones.
    private suspend fun match(index: TmdbCatalogIndex, row: JSONObject): AuraCatalog.Item? =
        withContext(Dispatchers.Default) {
            // Series items search TV candidates, and every other type searches movies.
            val candidates = index.candidates(row, if (item.type == "series") "tv" else "movie")
            // Keyed by candidate id, so a duplicate id keeps its last candidate; a blank cached ID
            // falls back to the candidate's tmdbId.
            val tmdb = candidates.associate { candidate ->
                candidate.id to (source.cachedTmdbId(candidate).ifBlank { candidate.tmdbId })
            }
            TrendLinkPolicy.choose(row, candidates, tmdb)
        }

    suspend fun run(scope: CoroutineScope) {
        // If the index can't be loaded, the job returns without counting itself as ready or
        // touching any row.
        val initialIndex = try {
            source.getDiscovery()
                .recommendationIndex(item.type)
        } catch (err: CancellationException) {
            throw err
        } catch (_: Exception) {
            return
        }
        ready.element++
        val slow = ArrayList<JSONObject>()
        for (row in batch.publicRows) {
            // Rows already in found, from this job or another, are skipped by their "id" string.
            if (row.optString("id") in found) continue
            val exact = match(initialIndex, row)
            // Misses are collected first and only retried after the whole batch has been scanned.
            if (exact == null) slow += row
            else PreviewTitlesPublisher.publish(found, repo, item, visible, batch, linksState, resultState, selectedState, row, source, exact)
        }
        // Each miss gets its own coroutine in the caller's scope, so run returns without waiting
        // for them.
        for (row in slow) scope.launch {
            PreviewTitlesRowJob(
                found,
                row,
                aliases,
                source,
                repo,
                item,
                visible,
                batch,
                initialIndex,
                linksState,
                resultState,
                selectedState,
            ).run()
        }
    }
}
