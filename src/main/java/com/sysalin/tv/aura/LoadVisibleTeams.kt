/*
 * Loads rows only for visible team ids missing from the map, one child coroutine each through
 * loadTeamRow, and suspends until all complete.
 */
package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.loadVisibleTeams(
    visibleTeamIds: List<String>,
    teamRows: MutableState<Map<String, ArenaTeam>>,
    teamLoads: Semaphore,
    context: Context
) {
    visibleTeamIds
        .filterNot { teamRows.value.containsKey(it) }
        .map { id ->
            launch {
                loadTeamRow(
                    teamLoads = teamLoads,
                    context = context,
                    id = id,
                    teamRows = teamRows
                )
            }
        }
        .joinAll()
}
