package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

/**
 * Same as arenaSignalsRemaining, except that dailyOnly is set to true; it reads each
 * state's current value.
 */
internal fun arenaSignalsPriority(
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
        confirm = confirmations,
        query = signalQuery.value,
        all = showAllSignals.value,
        hints = hints,
        dailyOnly = true
    )
}
