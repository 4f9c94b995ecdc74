/*
 * Loads movie trend rows per window from three layers: an in-memory map, a JSON file in the cache
 * directory, and a TMDB fetch. The get function routes calls through loads keyed by window. It
 * serves a snapshot under 15 minutes old unless forced; otherwise it fetches, parses, stores the
 * snapshot in memory and writes the raw response to disk.
 */
package com.sysalin.tv.aura

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PublicTrends {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val loads = SharedLoads<TrendSnapshot>(scope)
    private val memory = ConcurrentHashMap<String, TrendSnapshot>()

    suspend fun cached(context: Context, window: String): TrendSnapshot? = withContext(Dispatchers.IO) {
        TrendRows.path(window)
        // A memory hit is returned without an age check; get applies the freshness rule.
        memory[window]?.let { return@withContext it }
        try {
            val file = File(context.cacheDir, "tmdb-home-v1/$window.json")
            // Missing files and files over 1,500,000 bytes count as misses.
            if (!file.isFile || file.length() > 1_500_000) return@withContext null
            val root = JSONObject(file.readText())
            val saved = root.getLong("saved")
            val age = System.currentTimeMillis() - saved
            // A snapshot older than 86,400,000 ms (one day), or with a saved time in the future,
            // is rejected.
            if (age !in 0..86_400_000) return@withContext null
            TrendRows.parse(root.getJSONObject("response"), "movie").takeIf { it.isNotEmpty() }?.let {
                TrendSnapshot(it, saved).also { snap -> memory[window] = snap }
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun get(context: Context, window: String, force: Boolean = false): TrendSnapshot =
        loads.get(window) {
            val path = TrendRows.path(window)
            val recent = cached(context, window)
            // Example: unforced, with a snapshot saved 600,000 ms ago, it is returned without a
            // fetch; at 900,000 ms it is fetched again.
            if (!force && recent != null && fresh(recent)) return@get recent
            val response = withContext(Dispatchers.IO) {
                TmdbMetadata.get(path, "", force, 4_000, 6_000)
            }
            val titles = TrendRows.parse(response, "movie")
            // An empty result throws IllegalStateException, so no empty snapshot is stored or
            // written.
            check(titles.isNotEmpty()) { "TMDB no devolvió títulos" }
            TrendSnapshot(titles, System.currentTimeMillis()).also { snapshot ->
                memory[window] = snapshot
                withContext(Dispatchers.IO) {
                    // Disk write failures are ignored; the new snapshot is still returned from
                    // memory.
                    runCatching {
                        val dir = File(context.cacheDir, "tmdb-home-v1").apply { mkdirs() }
                        val file = File(dir, "$window.json")
                        // Writing to a temp file in the same directory and then renaming keeps
                        // readers from seeing a half-written file.
                        val temp = File.createTempFile(window, ".tmp", dir)
                        try {
                            val text = JSONObject()
                                .put("saved", snapshot.saved)
                                .put("response", response)
                                .toString()
                            if (text.length <= 1_500_000) {
                                temp.writeText(text)
                                temp.renameTo(file)
                            }
                        } finally {
                            // Deletes the temp file if the rename did not happen or the text
                            // exceeded the size cap.
                            temp.delete()
                        }
                    }
                }
            }
        }

    /**
     * True only for an age from 0 up to, but not including, 900,000 ms.
     */
    private fun fresh(snapshot: TrendSnapshot): Boolean =
        System.currentTimeMillis() - snapshot.saved in 0 until TRENDS_TTL_MILLIS

    private const val TRENDS_TTL_MILLIS = 900_000L
}
