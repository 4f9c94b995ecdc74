/*
 * Loads every current source's screen concurrently in the given scope and suspends until all those
 * loads end.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun loadArenaSources(scope: CoroutineScope, sourcesState: MutableState<List<ArenaSource>>, signalDay: String) {
    // The list is read once, so later state changes are ignored here.
    sourcesState.value.map { source -> scope.launch { loadArenaScreen(source, signalDay) } }.joinAll()
}
