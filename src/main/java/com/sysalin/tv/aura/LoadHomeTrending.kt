/*
 * Fetches the day and week trending windows concurrently and returns once both have finished.
 */
package com.sysalin.tv.aura

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun AuraRepository.loadHomeTrending() {
    coroutineScope {
        listOf("day", "week").map { window -> launch { loadTrending(window) } }.joinAll()
    }
}
