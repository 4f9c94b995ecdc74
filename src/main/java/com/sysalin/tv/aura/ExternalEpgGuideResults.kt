package com.sysalin.tv.aura

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

// Fetches all configured guide references while honoring the network limit.

internal suspend fun guideResults(
    scope: CoroutineScope,
    sources: List<Triple<String, String, String>>,
    semaphore: Semaphore,
    counter: AtomicInteger,
    store: ExternalEpg,
    progress: suspend (String) -> Unit,
    force: Boolean,
    now: Long,
): List<Triple<String, XmlTvGuide, Boolean>> = sources.map { (url, label, key) ->
    scope.async { store.fetchSource(semaphore, counter, url, key, progress, force, now, label) }
}.awaitAll()
