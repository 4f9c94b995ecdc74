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

// Kept out of the build: the rest of AuraRepository stands in src/main/java/com/sysalin/tv/aura/AuraRepository.kt.
// dailyChannels keys its saved list by ArenaData.today(), and ArenaData (sports) is still pending;
// it moves into AuraRepository.kt when ArenaData compiles. FetchDailyChannels.kt holds the fetch.
class AuraRepository {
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
            return coroutineScope { fetchDailyChannels(this, folders, key, clock) }
        }
    }
}
