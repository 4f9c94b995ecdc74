package com.sysalin.tv.aura

import android.content.Context
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AuraRepository private constructor(
    private val context: Context,
    val session: AuraSession,
    private val metadataScope: String,
) {
    private val cache = object : LinkedHashMap<String, List<AuraCatalog.Item>>() {}
    private val fullCache = ConcurrentHashMap<String, List<AuraCatalog.Item>>()
    private val detailCache = ConcurrentHashMap<String, JSONObject>()
    private val presentationCache = ConcurrentHashMap<String, JSONObject>()
    private val detailLoads = SharedLoads<JSONObject>()
    private val presentationLoads = SharedLoads<JSONObject>()
    suspend fun presentation(item: AuraCatalog.Item): JSONObject {
        val target = TitleMetadataPolicy.target(item) ?: return JSONObject()
        // Presentations are cached under the resolved target, so every item that maps to the same
        // title shares one entry.
        if (target !== item) return presentation(target)
        val key = "${item.type}:${item.id}"
        presentationCache[key]?.let { return it }
        return presentationLoads.get(key) {
            val loaded = details(item)
            // loadDetails may already have promoted a complete snapshot into this cache, so reuse
            // it instead of enriching again.
            presentationCache[key]?.let { return@get it }
            val loadedInfo = loaded.optJSONObject("info")
            // Details already enriched from TMDB (and, for series, logo-checked) skip enrichment.
            val alreadyEnriched = loadedInfo?.optString("_metadata_source") == "TMDB" &&
                (item.type != "series" || loadedInfo.optBoolean("_series_logo_checked"))
            val merged = if (alreadyEnriched) loaded else TmdbMetadata.enrich(item, loaded)
            val enriched = TmdbMetadata.withTrailer(item, merged)
            val info = enriched.optJSONObject("info")
            // Only a result whose trailers were checked, or that has no TMDB to consult, is final;
            // anything else stays out of presentationCache so a later call retries enrichment.
            val complete = info?.optBoolean("_trailers_checked") == true || !TmdbMetadata.configured()
            if (complete) {
                // Caps the cache at 20 by dropping whichever key iteration yields first.
                if (presentationCache.size >= 20) presentationCache.keys.firstOrNull()?.let(presentationCache::remove)
                presentationCache[key] = enriched
            }
            detailCache[key] = enriched
            withContext(Dispatchers.IO) {
                // A failed snapshot write must not fail the presentation.
                runCatching { MetadataSnapshot.write(context.cacheDir, metadataScope, item.type, item.id, enriched, complete) }
            }
            enriched
        }
    }
    suspend fun details(item: AuraCatalog.Item): JSONObject {
        val target = TitleMetadataPolicy.target(item) ?: return JSONObject()
        val key = "${target.type}:${target.id}"
        return detailLoads.get(key) { loadDetails(target) }
    }
    private suspend fun loadDetails(item: AuraCatalog.Item): JSONObject {
        val key = "${item.type}:${item.id}"
        detailCache[key]?.let { return it }
        val snapshot = withContext(Dispatchers.IO) {
            MetadataSnapshot.read(context.cacheDir, metadataScope, item.type, item.id, System.currentTimeMillis())
        }
        val cached = snapshot?.optJSONObject("data")
        val info = cached ?: withContext(Dispatchers.IO) {
            val action = if (item.type == "series") "get_series_info" else "get_vod_info"
            val idName = if (item.type == "series") "series_id" else "vod_id"
            JSONObject(session.request(action, idName, item.id))
        }
        if (detailCache.size >= 20) detailCache.keys.firstOrNull()?.let(detailCache::remove)
        detailCache[key] = info
        // Promote a complete snapshot only under the same conditions presentation uses to skip
        // enrichment.
        if (snapshot?.optBoolean("complete") == true) {
            val metadata = info.optJSONObject("info")
            val ready = item.type != "series" || metadata?.optBoolean("_series_logo_checked") == true
            if (ready && (!TmdbMetadata.configured() || metadata?.optString("_metadata_source") == "TMDB")) presentationCache[key] = info
        }
        // Only a title with no snapshot is written, and it is marked incomplete until presentation
        // rewrites it.
        if (snapshot == null) withContext(Dispatchers.IO) { runCatching { MetadataSnapshot.write(context.cacheDir, metadataScope, item.type, item.id, info, false) } }
        return info
    }
    private companion object {
        fun loadItems(scopeKey: String?, repository: AuraRepository, fullKey: String, cacheKey: String): List<AuraCatalog.Item>? =
            if (scopeKey == null) {
                repository.fullCache[fullKey]
            } else {
                // The plain LinkedHashMap is not thread-safe, so reads lock on it.
                synchronized(repository.cache) { repository.cache[cacheKey] }
            }
    }
}
