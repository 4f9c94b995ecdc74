package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

/**
 * Plays the signal on its own account's engine, stopping the other accounts' engines so one
 * signal sounds at a time, and records which signal and event are playing.
 */
internal fun tune(
    playingSignal: MutableState<ArenaSignal?>,
    playingEvent: MutableState<String>,
    sources: MutableState<List<ArenaSource>>,
    playingDetails: MutableState<ArenaEvent>,
    selected: ArenaEvent,
    signal: ArenaSignal,
) {
    sources.value.filter { it !== signal.source }.forEach { it.engine.stop() }
    signal.source.engine.play(signal.channel)
    playingSignal.value = signal
    playingEvent.value = selected.id
    playingDetails.value = selected
}
