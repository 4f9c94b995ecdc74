package com.sysalin.tv.aura

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Holds the catalog session and the in-memory item cache. */
class AuraRepository(private val context: Context) {

    private val session = AuraSession()
    // In-memory item cache, one full list per catalog type.
    private val fullCache = ConcurrentHashMap<String, List<AuraCatalog.Item>>()
    private val liveIndexGate = Mutex()
    private val eventIndexGate = Mutex()
    private var liveIndex: LiveIndex? = null
    private var eventsIndex: Events? = null
    @Volatile private var catalogEpoch = 0
    private var dailySaved: List<AuraCatalog.Item> = emptyList()
    private val dailyGate = Mutex()
    private var dailyKey: String? = null
    private var dailyTime: Long = 0L

    /** Available live rows for the given sources, filtered for display. */
    suspend fun mergedLive(sources: List<String>): List<AuraCatalog.Item> =
        visible("live", mergedAvailable(sources))

    /** Today's channels from the non-adult sports folders. Other services get
     *  their plain live list. */
    suspend fun dailyChannels(): List<AuraCatalog.Item> {
        if (session.service != 0) return items("live")
        dailyGate.withLock {
            val all = try {
                categories("live")
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not swallowed by the catch below.
                throw e
            } catch (e: Exception) {
                // A failed folder load yields no folders, giving a key with no folder ids.
                emptyList()
            }
            val folders = all
                .filter { !LiveFolderPolicy.adult(it.name) && DailySignalCatalog.sportsFolder(it.name) }
            val key = "${ArenaData.today()}:$catalogEpoch:${folders.joinToString(",") { it.id }}"
            // Monotonic clock, so the five-minute window ignores wall-clock changes.
            val clock = SystemClock.elapsedRealtime()
            // Reuse the saved list for five minutes while the day, epoch and folder set are unchanged.
            if (key == dailyKey && clock - dailyTime < 300_000L) return dailySaved
            return coroutineScope { buildDailyChannels(folders, key, clock) }
        }
    }

    private suspend fun mergedAvailable(sources: List<String>): List<AuraCatalog.Item> {
        val block = fullCache["live"]
        if (block != null) {
            val built = liveIndexGate.withLock {
                // Identity check: the index is reused only while the cache still holds the very
                // list it was built from, so a replaced list forces a rebuild.
                liveIndex?.takeIf { it.rows === block }
                    ?: withContext(Dispatchers.Default) { buildLiveIndex(block) }.also { liveIndex = it }
            }
            // An incomplete index falls through to merging the sources row by row.
            if (built.complete) return withContext(Dispatchers.Default) { liveItems(sources, built) }
        }
        val merged = supervisorScope { mergedRows(sources) }
        return withContext(Dispatchers.Default) { sortedMerged(merged) }
    }

    internal suspend fun eventSignals(list: List<AuraCatalog.Item>, names: Map<String, String>): EventSearch.Index {
        val built = eventIndexGate.withLock {
            eventsIndex?.takeIf { it.rows === list && it.folders == names }?.index
                ?: withContext(Dispatchers.Default) { buildSignalIndex(list, names) }.also {
                    // Saved only when built from the current live cache list; an index for any
                    // other list is returned but not kept.
                    if (fullCache["live"] === list) eventsIndex = Events(list, names, it)
                }
        }
        return built
    }

}
