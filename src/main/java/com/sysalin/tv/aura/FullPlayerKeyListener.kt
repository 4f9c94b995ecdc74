/*
 * A key handler for the full player. On a Down-arrow press it hides the channel list and shows the
 * chrome. It then calls focusPlay with playFocus and returns true, which consumes the event.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class FullPlayerKeyListener(
    private val channelsVisible: MutableState<Boolean>,
    private val chromeVisible: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val playFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    /**
     * Only KeyDown of DirectionDown is handled. Key-up events and all other keys return false, so
     * they pass on to other handlers.
     */
    override fun invoke(event: KeyEvent): Boolean = if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
        channelsVisible.value = false
        chromeVisible.value = true
        focusPlay(scope, playFocus)
        true
    } else false
}
