/*
 * Fetches every day from ArenaData.days() concurrently, with the shared semaphore capping how many
 * run at once; days that fail or time out are dropped.
 */
package com.sysalin.tv.aura

import android.content.Context

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun freshSnapshots(permits: Semaphore, context: Context): List<ArenaSnapshot> = coroutineScope {
    ArenaData.days()
        .map { date ->
            async { fetchFreshSnapshot(permits, context, date) }
        }
        .awaitAll()
        .filterNotNull()
}
