/*
 * Routes key events in the full player. For movies and episodes with the video focused, left and
 * right seek 30 seconds back or forward. Otherwise only key-down events go on, and
 * PlaybackNavigation.vertical chooses between opening the channel list, showing the chrome with
 * focus on the play control, or passing the key on by returning false.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class FullPlayerNavigationKeyHandler(
    private val current: AuraCatalog.Item?,
    private val engine: AuraEngine,
    private val videoFocused: MutableState<Boolean>,
    private val interaction: MutableIntState,
    private val channels: MutableState<Boolean>,
    private val extra: MutableState<String>,
    private val trackMenu: MutableState<Int?>,
    private val playerOptions: MutableState<Boolean>,
    private val signals: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val chrome: MutableState<Boolean>,
    private val channelScroll: LazyListState,
    private val channelFocus: FocusRequester,
    private val playFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up is consumed too, but only key-down seeks, so each key-down, auto-repeats
        // included, moves 30000 ms.
        if (videoFocused.value && current?.type in listOf("movies", "episode") && (event.key == Key.DirectionLeft || event.key == Key.DirectionRight)) {
            if (event.type == KeyEventType.KeyDown) engine.seekBy(if (event.key == Key.DirectionRight) 30000L else -30000L)
            return true
        }
        if (event.type != KeyEventType.KeyDown) return false
        // Every key-down past this point counts as interaction, even one that ends up returning
        // false.
        interaction.intValue++
        return when (PlaybackNavigation.vertical(current?.type == "live", videoFocused.value, channels.value || extra.value.isNotEmpty() || trackMenu.value != null || playerOptions.value || signals.value, event.key == Key.DirectionUp, event.key == Key.DirectionDown)) {
            PlaybackNavigation.Action.SHOW_CHANNELS -> {
                fullPlayerShowChannels(current, scope, channels, chrome, engine, channelScroll, channelFocus)
                true
            }
            PlaybackNavigation.Action.SHOW_OPTIONS -> {
                chrome.value = true
                fullPlayerFocusPlay(scope, playFocus)
                true
            }
            else -> false
        }
    }
}
