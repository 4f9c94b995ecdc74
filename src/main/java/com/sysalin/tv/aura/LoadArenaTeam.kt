/*
 * Fetches one team while holding a permit of the shared semaphore, so its permit count caps
 * concurrent fetches. A null result sets the shared failure flag; otherwise the team is added
 * under its id.
 */
package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun loadArenaTeam(
    teamLoads: Semaphore,
    context: Context,
    id: String,
    reload: MutableIntState,
    teamFailed: MutableState<Boolean>,
    teamRows: MutableState<Map<String, ArenaTeam>>
) {
    teamLoads.withPermit {
        // Any reload count above zero is passed as true.
        val team = ArenaData.team(context, id, reload.intValue > 0)

        if (team == null) {
            teamFailed.value = true
        } else {
            // A new map is assigned so the state registers the change, and a repeated id replaces
            // the earlier team.
            teamRows.value = teamRows.value + (id to team)
        }
    }
}
