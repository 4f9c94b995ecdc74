/*
 * Handles a tap on a signal. If that signal is already playing for the selected event, playback
 * goes fullscreen; otherwise tune starts playback of the selected event with this signal.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class ArenaSignalPlayTap(
    private val signal: ArenaSignal,
    private val selected: ArenaEvent,
    private val playingSignal: MutableState<ArenaSignal?>,
    private val playingEvent: MutableState<String>,
    private val fullscreen: MutableState<Boolean>,
    private val sources: MutableState<List<ArenaSource>>,
    private val playingDetails: MutableState<ArenaEvent>
) : () -> Unit {
    override fun invoke() {
        // Both the signal key and the event id must match. The same signal key under a different
        // event is tuned anew.
        if (playingSignal.value?.key == signal.key && playingEvent.value == selected.id) {
            fullscreen.value = true
        } else {
            tune(playingSignal, playingEvent, sources, playingDetails, selected, signal)
        }
    }
}
