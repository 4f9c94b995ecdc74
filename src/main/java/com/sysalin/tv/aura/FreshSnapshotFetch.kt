/*
 * Fetches one day's agenda while holding a semaphore permit, giving up after nine seconds.
 */
package com.sysalin.tv.aura

import android.content.Context

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun fetchFreshSnapshot(
    permits: Semaphore,
    context: Context,
    date: String,
): ArenaSnapshot? {
    permits.acquire()
    return try {
        withTimeoutOrNull(9000L) { ArenaData.agenda(context, date) }
    } catch (error: CancellationException) {
        // A timeout or any other failure yields null, while cancellation is rethrown so the
        // caller's scope can stop.
        throw error
    } catch (_: Exception) {
        null
    } finally {
        permits.release()
    }
}
