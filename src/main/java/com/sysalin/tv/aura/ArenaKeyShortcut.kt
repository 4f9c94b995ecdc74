/*
 * Handles a right-arrow key press by moving focus to the expand control. This only happens when
 * ArenaFocusPolicy.controlsShortcut allows it, given the focused match id, the playing event id
 * and whether any signal is playing.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ArenaKeyShortcut(
    private val boxScope: BoxWithConstraintsScope,
    private val focusedMatchId: MutableState<String>,
    private val playingEvent: MutableState<String>,
    private val playingSignal: MutableState<ArenaSignal?>,
    private val expandFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events and every other key return false, so they pass on to other handlers.
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionRight) {
            return false
        }
        val eligible = ArenaFocusPolicy.controlsShortcut(
            focusedMatchId.value,
            playingEvent.value,
            playingSignal.value != null
        )
        // Any exception from requestFocus is discarded. When eligible, the key still counts as
        // handled, even if focus did not move.
        if (eligible) runCatching { expandFocus.requestFocus() }
        return eligible
    }
}
