/*
 * Fetches one team under a permit of the shared semaphore and adds it to the row map by id. A null
 * result leaves the map unchanged and sets no failure flag.
 */
package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun loadTeamRow(
    teamLoads: Semaphore,
    context: Context,
    id: String,
    teamRows: MutableState<Map<String, ArenaTeam>>
) {
    teamLoads.withPermit {
        val team = ArenaData.team(context, id)
        if (team != null) {
            teamRows.value = teamRows.value + (id to team)
        }
    }
}
