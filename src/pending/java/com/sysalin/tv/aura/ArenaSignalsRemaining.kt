package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

/**
 * Uses the same inputs as arenaSignalsPriority but leaves includeQualityPriority at its default.
 */
fun arenaSignalsRemaining(
    event: ArenaEvent,
    confirmations: ArenaConfirmations,
    hints: Map<String, Map<String, String>>,
    sources: MutableState<List<ArenaSource>>,
    signalQuery: MutableState<String>,
    showAllSignals: MutableState<Boolean>
): List<ArenaSignal> {
    return arenaSignals(
        event = event,
        sources = sources.value,
        confirmations = confirmations,
        query = signalQuery.value,
        showAll = showAllSignals.value,
        liveKeysByEvent = hints
    )
}
