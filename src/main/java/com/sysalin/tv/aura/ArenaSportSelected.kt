/*
 * Switches the UI to a new sport and resets what belonged to the previous one. League and query
 * are cleared, the league catalog and snapshots are emptied, and signals are hidden.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

class ArenaSportSelected(
    private val ui: ArenaUiState,
    private val sport: String,
    private val leagueCatalog: MutableState<List<ArenaLeague>>,
    private val snapshots: MutableState<List<ArenaSnapshot>>,
    private val showSignals: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        ui.sport = sport
        ui.league = ""
        ui.query = ""
        leagueCatalog.value = emptyList()
        snapshots.value = emptyList()
        // revealSignals is one shown way to set this flag back to true.
        showSignals.value = false
    }
}
