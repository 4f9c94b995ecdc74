package com.sysalin.tv.aura

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

object DiscoveryApi {
    // At most two TMDB requests run at the same time
    private val gate = Semaphore(2)
    // Access-ordered LRU of up to 64 responses, each kept with the time it was fetched
    private val cache = object : LinkedHashMap<String, Pair<Long, JSONObject>>(64, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, JSONObject>>?): Boolean = size > 64
    }
    suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        // Checked before the cache, so no cached response is returned while TMDB is unconfigured.
        if (!TmdbMetadata.configured()) throw IllegalStateException("Configura TMDB para usar esta opción.")
        // Cached responses are reused for 15 minutes
        synchronized(cache) { cache[path]?.takeIf { System.currentTimeMillis() - it.first < 15 * 60_000 }?.second }?.let { return@withContext it }
        // A failed fetch still releases the permit and caches nothing; concurrent misses for one
        // path each fetch.
        gate.acquire(); try { TmdbMetadata.get(path).also { synchronized(cache) { cache[path] = System.currentTimeMillis() to it } } } finally { gate.release() }
    }
}
