/*
 * Starts one child coroutine per followed team id, each running loadArenaTeam, then suspends until
 * all of them finish. The set is read once when the call starts, so ids added later are not loaded
 * by this call. The semaphore inside loadArenaTeam bounds how many run at once.
 */
package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.loadFollowingTeams(
    following: MutableState<Set<String>>,
    teamLoads: Semaphore,
    context: Context,
    reload: MutableIntState,
    teamFailed: MutableState<Boolean>,
    teamRows: MutableState<Map<String, ArenaTeam>>
) {
    // An empty set launches nothing and returns at once.
    following.value
        .map { id ->
            launch {
                loadArenaTeam(
                    teamLoads = teamLoads,
                    context = context,
                    id = id,
                    reload = reload,
                    teamFailed = teamFailed,
                    teamRows = teamRows
                )
            }
        }
        .joinAll()
}
