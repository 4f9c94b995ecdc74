/*
 * Builds the signal list for an event by reading the current sources, query text and show-all flag
 * from their states. It passes these, with the confirmations and hints, to arenaSignals.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

/**
 * Uses the same inputs as arenaSignalsPriority but leaves dailyOnly at its default.
 */
internal fun arenaSignalsRemaining(
    event: ArenaEvent,
    confirmations: ArenaConfirmations,
    hints: Map<String, Map<String, String>>,
    sources: MutableState<List<ArenaSource>>,
    signalQuery: MutableState<String>,
    showAllSignals: MutableState<Boolean>
): List<ArenaSignal> {
    // The state values are read once per call, so later changes show up only when this is called
    // again.
    return arenaSignals(
        event = event,
        sources = sources.value,
        confirm = confirmations,
        query = signalQuery.value,
        all = showAllSignals.value,
        hints = hints
    )
}
