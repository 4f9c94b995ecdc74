/*
 * Tries to link one discovery row to a catalog item and publish it, and returns early at the first
 * step that yields nothing.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Deferred
import org.json.JSONObject

private suspend fun previewTitlesLink(
    found: LinkedHashMap<String, Pair<AuraRepository, AuraCatalog.Item>>,
    row: JSONObject,
    aliases: Map<JSONObject, Deferred<JSONObject?>>,
    source: AuraRepository,
    repo: AuraRepository,
    item: AuraCatalog.Item,
    visible: List<JSONObject>,
    batch: DiscoveryResult,
    index: TmdbCatalogIndex,
    links: MutableState<Map<String, Pair<AuraRepository, AuraCatalog.Item>>>,
    result: MutableState<DiscoveryResult?>,
    selected: MutableState<JSONObject?>
) {
    // Rows whose id already has an entry in found are skipped before any await.
    if (row.optString("id") in found) return
    // getValue throws when the row has no alias entry; a null alias result ends the call.
    val stable = aliases.getValue(row).await() ?: return
    val match = matchAuraItem(index, item, source, stable) ?: return
    publishPreviewTitle(found, repo, item, visible, batch, links, result, selected, row, source, match)
}
