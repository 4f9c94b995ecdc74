/*
 * Searches every other source for a catalog entry matching item, and links the first match to a
 * visible row whose preview aliases contain item.id. Each source runs in its own coroutine. The
 * first match is stored in found, and then links, selected and the previewAvailable flags in
 * result are updated. Alias lookups are shared deferreds that start when one of these coroutines
 * first awaits them.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

private suspend fun CoroutineScope.loadPreviewTitles(
    batch: DiscoveryResult,
    sources: suspend () -> List<AuraRepository>,
    item: AuraCatalog.Item,
    found: LinkedHashMap<String, Pair<AuraRepository, AuraCatalog.Item>>,
    repo: AuraRepository,
    visible: List<JSONObject>,
    links: MutableState<Map<String, Pair<AuraRepository, AuraCatalog.Item>>>,
    result: MutableState<DiscoveryResult?>,
    selected: MutableState<JSONObject?>
) {
    // Counts sources whose match was recorded, checked once all searches finish.
    var matched = 0
    val parallelism = Semaphore(3)
    // Alias lookups are started lazily, at most three at a time, and only when a row is checked.
    val warmUp = batch.publicRows.associateWith { preview ->
        async(Dispatchers.IO, start = CoroutineStart.LAZY) {
            parallelism.withPermit {
                previewAliasesFor(preview)
            }
        }
    }
    try {
        sources().map { other ->
            launch {
                // The item's own repository is never searched.
                if (other == repo) return@launch
                // Search failures are swallowed and treated as no match.
                val match = runCatching {
                    SearchClient.searchInSource(other, previewTitleSearch(item), item).firstOrNull {
                        catalogMatchScore(item, it) != null
                    }
                }.getOrNull() ?: return@launch
                // found is shared by all source coroutines, and the lock lets only the first
                // matching source record item.id.
                synchronized(found) {
                    if (found.containsKey(item.id)) {
                        return@launch
                    }
                    found[item.id] = other to match
                }
                matched++
                for (row in visible) {
                    val id = row.optString("id", "")
                    // Rows that already have a link are skipped.
                    if (links.value[id] != null) continue
                    val aliases = warmUp[row]?.await().orEmpty()
                    if (item.id in aliases) {
                        links.value = links.value + (id to (other to match))
                        // This is an identity check, so the details view is rebuilt only when this
                        // exact row object is selected.
                        if (selected.value === row) {
                            selected.value = AuraDetailsActivity.augment(row, links.value)
                        }
                        // Builds on the latest result so earlier flag updates are kept, and falls
                        // back to batch when none is set.
                        val current = result.value ?: batch
                        result.value = current.copy(
                            rows = current.rows.map { resultRow ->
                                resultRow.copy(
                                    items = resultRow.items.map { existing ->
                                        if (existing.id in aliases) {
                                            existing.copy(previewAvailable = true)
                                        } else {
                                            existing
                                        }
                                    }
                                )
                            }
                        )
                        // Only the first matching row is linked for each source.
                        return@launch
                    }
                }
            }
        }.joinAll()
        // Throws IllegalStateException when no source recorded a match.
        check(matched > 0)
    } finally {
        // Cancels alias lookups still pending or running, including when the search throws.
        warmUp.values.forEach { it.cancel() }
    }
}
