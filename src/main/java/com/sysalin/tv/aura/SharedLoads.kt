package com.sysalin.tv.aura

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

class SharedLoads<T>(private val scope: CoroutineScope) {
    private val jobs = mutableMapOf<String, Deferred<T>>()

    /**
     * Concurrent callers with the same key await one shared load.
     */
    suspend fun get(key: String, load: suspend () -> T): T {
        val started = synchronized(jobs) {
            // A finished or cancelled job is replaced by a new load.
            val current = jobs[key]?.takeUnless { it.isCompleted || it.isCancelled }
            current ?: scope.async(start = CoroutineStart.LAZY) { load() }.also { job ->
                jobs[key] = job
                job.invokeOnCompletion {
                    // Removes the entry only if it is still this job, so a newer load for the key
                    // stays.
                    synchronized(jobs) { if (jobs[key] === job) jobs.remove(key) }
                }
            }
        }
        return try {
            started.await()
        } catch (cancelled: CancellationException) {
            // A load that clear() cancelled is started again for a caller that is still active.
            currentCoroutineContext().ensureActive()
            if (!scope.isActive) throw cancelled
            get(key, load)
        }
    }

    fun clear() {
        synchronized(jobs) {
            val active = jobs.values.toList()
            jobs.clear()
            // Jobs are cancelled after the map is emptied; waiting callers start the load again.
            active.forEach { it.cancel() }
        }
    }
}
