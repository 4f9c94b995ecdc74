/*
 * Key handler on a channel row; the returned Boolean tells Compose whether the event was consumed.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.sysalin.tv.aura.AuraCatalog.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Up on the first visible channel scrolls the list to the top and moves focus to the filter row.
internal class LiveFilterKeyHandler(
    private val channel: Item,
    private val scope: CoroutineScope,
    private val visible: State<List<Item>>,
    private val ui: LiveUiState,
    private val filterFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    /**
     * Matches only a KeyDown of Up on the channel whose id equals the first visible item's; an
     * empty list matches nothing.
     */
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type == KeyEventType.KeyDown &&
            event.key == Key.DirectionUp &&
            visible.value.firstOrNull()?.id == channel.id
        ) {
            scope.launch {
                ui.channelScroll.scrollToItem(0)
                // Waits one frame after scrolling before focus is requested.
                withFrameNanos { }
                // Any exception from requestFocus, such as an unattached requester, is discarded.
                runCatching { filterFocus.requestFocus() }
            }
            true
        } else {
            false
        }
}
