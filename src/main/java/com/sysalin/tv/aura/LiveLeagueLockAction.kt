/*
 * Locks adult access, stops the current item if it needs that access, and switches the live list
 * to the named league with PPV league and query cleared.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableIntState

internal class LiveLeagueLockAction(
    private val engine: AuraEngine,
    private val ui: LiveUiState,
    private val league: String,
    private val lockRevision: MutableIntState,
    private val repo: AuraRepository,
    private val ppvState: LiveUiState,
) : () -> Unit {
    override fun invoke() {
        AdultAccess.lock()
        lockRevision.intValue = lockRevision.intValue + 1
        // A null current makes the comparison false, so nothing is stopped.
        if (engine.current?.let { AdultAccess.requires(repo.session, it) } == true) engine.stop()
        ppvState.ppvLeague = ""
        ui.category = "@league:$league"
        ui.query = ""
    }
}
