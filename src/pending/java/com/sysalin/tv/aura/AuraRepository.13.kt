package com.sysalin.tv.aura

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Kept out of the build: the rest of AuraRepository stands in src/main/java/com/sysalin/tv/aura/AuraRepository.kt.
// epg() reads the EPG sources held in AuraRepository.12.kt (ProviderXmlEpg, SharedEpgPolicy, ExternalEpg);
// it moves into AuraRepository.kt with them.
class AuraRepository {
    /**
     * At most three lookups run the fetch-and-merge path at once; cache hits skip the gate.
     */
    private val epgGate = Semaphore(3)

    /**
     * Returns the guide rows for one item, reusing a result stored under its id for up to 60
     * seconds.
     */
    suspend fun epg(item: AuraCatalog.Item): List<JSONObject> {
        val id = item.id
        // Rows cached less than a minute ago are reused without taking the gate.
        epgCache[id]?.let { cached ->
            if (System.currentTimeMillis() - cached.first < 60000L) {
                return withContext(Dispatchers.IO) {
                    withSharedEpg(item, cached.second, System.currentTimeMillis() / 1000)
                }
            }
        }
        epgGate.acquire()
        try {
            // Another caller may have filled the cache while this one waited.
            epgCache[id]?.let { cached ->
                if (System.currentTimeMillis() - cached.first < 60000L) {
                    return withContext(Dispatchers.IO) {
                        withSharedEpg(item, cached.second, System.currentTimeMillis() / 1000)
                    }
                }
            }
            val now = System.currentTimeMillis() / 1000
            var rows: List<JSONObject> = emptyList()
            // The first action is kept unless none of its rows ends after now; an empty or failing
            // response leaves earlier rows in place.
            for (action in listOf("get_simple_data_table", "get_short_epg")) {
                try {
                    val body = session.request(action, "stream_id", id)
                    val array = AuraEpg.rows(JSONObject(body))
                    val parsed = (0 until array.length())
                        .mapNotNull { array.optJSONObject(it) }
                        .filter { EpgLabels.usable(it) }
                    if (parsed.isNotEmpty()) rows = parsed
                    // Rows give their end as stop_timestamp, or else end_timestamp, in epoch
                    // seconds.
                    if (rows.any { it.optLong("stop_timestamp", it.optLong("end_timestamp")) > now }) break
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }

            // An approximate match is dropped while approximate guides are turned off.
            val match = curated.resolve(item)?.takeUnless {
                it.optString("confidence") == "approximate" && !external.approximateEnabled()
            }
            val manual = external.assignment(item)
            // A manual assignment wins over every source except "off"; if its rows are empty, the
            // session rows are used.
            val result: List<JSONObject> = if (manual.isNotBlank() && manual != "off") {
                external.rows(item).filter { EpgLabels.usable(it) }.ifEmpty { rows }
            } else if (rows.any { it.optLong("stop_timestamp", it.optLong("end_timestamp")) > now }) {
                rows
            } else {
                val providerId = if (match?.optString("kind") == "provider") match.optString("id") else item.epgId
                val provider = providerXml.rows(providerId, item.title).filter { EpgLabels.usable(it) }
                if (EpgFallbackPolicy.hasUpcoming(provider, now)) {
                    provider
                } else {
                    val backup = EpgFallbackPolicy.backup(match, item.category)
                    val externalId = if (match?.optString("kind") == "external") match.optString("id") else backup
                    var fallback = external.rows(item, externalId).filter { EpgLabels.usable(it) }
                    // The category backup is tried only when it differs from the id just used.
                    if (!EpgFallbackPolicy.hasUpcoming(fallback, now) && backup.isNotBlank() && backup != externalId) {
                        val second = external.rows(item, backup).filter { EpgLabels.usable(it) }
                        if (EpgFallbackPolicy.hasUpcoming(second, now)) fallback = second
                    }
                    if (match?.optString("confidence") == "approximate" && externalId.isNotEmpty() && manual.isBlank()) {
                        fallback = EpgLabels.approximate(fallback, externalId)
                    }
                    // Prefers the external rows, then the provider rows, then the session rows.
                    fallback.ifEmpty { provider.ifEmpty { rows } }
                }
            }

            // With "off", the archive, history, research and shared rows are all skipped.
            val list: List<JSONObject> = if (manual == "off") {
                result
            } else {
                withContext(Dispatchers.IO) {
                    val archived = allowedHistory(archive.load(item, manual))
                    // An expired cache entry still feeds history here.
                    val cachedRows = allowedHistory(epgCache[id]?.second ?: emptyList())
                        .filter { !SharedEpgPolicy.isShared(it) }
                    val history = EpgHistory.choose(cachedRows, archived.filter { !SharedEpgPolicy.isShared(it) }, now)
                    val researched: List<JSONObject> = if (manual.isNotBlank()
                        || !external.enabled()
                        || !external.approximateEnabled()
                        || EpgFallbackPolicy.hasUpcoming(result, now)
                    ) {
                        emptyList()
                    } else {
                        research.rows(item)
                    }
                    val merged = EpgHistory.choose(EpgHistory.choose(result, researched, now), history, now)
                    // Shared rows are kept out of history and added back here.
                    val finalRows = withSharedEpg(item, merged + archived.filter { SharedEpgPolicy.isShared(it) }, now)
                    archive.save(item, finalRows, manual)
                    finalRows
                }
            }
            // Past 60 entries the whole cache is cleared, not just the oldest entries.
            if (epgCache.size > 60) {
                epgCache.clear()
            }
            epgCache[id] = System.currentTimeMillis() to list
            return list
        } finally {
            epgGate.release()
        }
    }
}
