/*
 * Suspends until the deferred completes, then returns its string or rethrows its failure.
 */
package com.sysalin.tv.aura.trailer

import kotlinx.coroutines.CompletableDeferred

internal class ReachableUrlAwait(private val result: CompletableDeferred<String>) {
    suspend fun run(): String = result.await()
}
