/*
 * Handles key-down events on the full player only while the video has focus and no signals,
 * channels, extra or track-menu panel is open; otherwise it returns false. A left press that
 * PlaybackNavigation maps to PREVIOUS_CHANNEL calls engine.previous(), and steps one channel back
 * with engine.channel(-1) if that returns false. Centre, Enter, up, down and right show the chrome
 * and move focus to the play control. Both paths increase the interaction counter and consume the
 * key.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class FullPlayerChannelKeyHandler(
    private val current: AuraCatalog.Item?,
    private val engine: AuraEngine,
    private val videoFocused: MutableState<Boolean>,
    private val signals: MutableState<Boolean>,
    private val channels: MutableState<Boolean>,
    private val extra: MutableState<String>,
    private val trackMenu: MutableState<Int?>,
    private val interaction: MutableIntState,
    private val chrome: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val playFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = videoFocused.value
        && !signals.value
        && !channels.value
        && extra.value.isEmpty()
        && trackMenu.value == null
        && event.type == KeyEventType.KeyDown
        && run {
        // The third argument is always false here, because the guard above already rules out every
        // open panel.
        val action = PlaybackNavigation.action(
            current?.type == "live",
            videoFocused.value,
            extra.value.isNotEmpty() || trackMenu.value != null || channels.value,
            false,
            event.key == Key.DirectionLeft
        )
        if (action == PlaybackNavigation.Action.PREVIOUS_CHANNEL) {
            // Held keys are consumed but switch the channel only once.
            if (event.nativeKeyEvent.repeatCount == 0) {
                if (!engine.previous()) engine.channel(-1)
                // Counted only on the first press, matching the single channel switch.
                interaction.intValue++
            }
            true
        } else if (event.key == Key.DirectionCenter || event.key == Key.Enter
            || event.key == Key.DirectionUp || event.key == Key.DirectionDown || event.key == Key.DirectionRight) {
            chrome.value = true
            interaction.intValue++
            fullPlayerFocusPlay(scope, playFocus)
            true
        } else false
    }
}
