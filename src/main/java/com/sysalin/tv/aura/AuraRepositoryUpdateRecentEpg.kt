/*
 * Refreshes the short guide for each target channel in turn. A channel's manual external
 * assignment takes priority over its own guide. Otherwise, when the channel's own guide has no
 * upcoming programmes, a curated or category-based backup source is used. Results with upcoming
 * programmes go into epgCache and are saved on the IO dispatcher, while epgUpdateMessage reports
 * progress. collectedIds lets each prefix before "::" request a refresh only once per run.
 * generation changes on completion or cancellation, and epgUpdating is cleared on every exit.
 */
package com.sysalin.tv.aura

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun AuraRepository.updateRecentEpg(targets: List<AuraCatalog.Item>) {
    val collectedIds = LinkedHashSet<String>()
    var updated = 0
    try {
        targets.forEachIndexed { index, item ->
            epgUpdateMessage = "Actualizando ${index + 1}/${targets.size} · ${item.title}"
            val local = try {
                val response = session.request("get_short_epg", "stream_id", item.id)
                val json = JSONObject(response)
                val array = AuraEpg.rows(json)
                (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                    .filter(EpgLabels::usable)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not turn a stop into an
                // empty guide.
                throw error
            } catch (error: Exception) {
                // A failed request or parse leaves no local rows, so fallback sources decide.
                emptyList()
            }
            val nowSeconds = System.currentTimeMillis() / 1000
            val manual = external.assignment(item)
            var programmes = local
            if (manual.isNotBlank() && manual != "off") {
                // The add succeeds only for an unseen prefix, so assignments "a::1" then "a::2"
                // refresh once.
                val collect = manual.contains("::") && collectedIds.add(manual.substringBefore("::"))
                programmes = external.rows(item, refresh = collect)
                    .ifEmpty { local }
            } else if (!EpgFallbackPolicy.hasUpcoming(local, nowSeconds)) {
                val selection = curated.resolve(item)
                // Approximate curated matches are ignored unless approximateEnabled is true.
                val selected = selection?.takeIf {
                    it.optString("confidence") != "approximate" || external.approximateEnabled()
                }
                val source = if (selected?.optString("kind") == "external") selected.optString("id")
                else EpgFallbackPolicy.backup(selected, item.category)
                // A manual "off" assignment still decides which provider gets collected.
                val collectKey = manual.ifBlank { source }
                val collect = collectKey.contains("::") && collectedIds.add(collectKey.substringBefore("::"))
                programmes = external.rows(item, source, refresh = collect)
            }
            var approximate = false
            // With manual "off" this is false, so fallback rows from the branch above are never
            // labelled approximate.
            if (manual.isBlank() && !EpgFallbackPolicy.hasUpcoming(local, nowSeconds)) {
                val selection = curated.resolve(item)
                approximate = selection?.optString("confidence") == "approximate" && external.approximateEnabled()
            }
            if (approximate) {
                programmes = EpgLabels.approximate(programmes, "Referencia aproximada")
            }
            // Channels still lacking upcoming programmes are skipped and keep any earlier cache
            // entry.
            if (!EpgFallbackPolicy.hasUpcoming(programmes, nowSeconds)) return@forEachIndexed
            epgCache[item.id] = System.currentTimeMillis() to programmes
            withContext(Dispatchers.IO) { saveRecentEpg(item, programmes, manual) }
            updated += 1
        }
        generation += 1
        epgUpdateMessage = "Updated $updated/${targets.size} channels. Open a channel to load its guide."
    } catch (error: CancellationException) {
        // generation also changes when stopped, before the cancellation is rethrown.
        generation += 1
        epgUpdateMessage = "Actualización detenida. Las guías disponibles se conservaron."
        throw error
    } finally {
        epgUpdating = false
    }
}
