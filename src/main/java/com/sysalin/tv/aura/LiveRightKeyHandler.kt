/*
 * Handles a Right key-down on the live channel list by focusing the row LiveResumePolicy picks for
 * the current item. It declines, returning false, in the "@today" category, while busy, when
 * visibleSource is not the channels list instance, or when nothing is visible. Otherwise it
 * returns true at once and, in a coroutine, records the focused id, scrolls to the row, waits two
 * frames and requests focus.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiveRightKeyHandler(
    private val category: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val visibleSource: MutableState<List<AuraCatalog.Item>>,
    private val channels: MutableState<List<AuraCatalog.Item>>,
    private val visible: State<List<AuraCatalog.Item>>,
    private val current: AuraCatalog.Item?,
    private val ui: LiveUiState,
    private val restoring: MutableState<Boolean>,
    private val requireUserMove: MutableState<Boolean>,
    private val selected: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // The !== check compares identity, so a separate list with equal contents still declines.
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionRight || category == "@today" || busy.value || visibleSource.value !== channels.value || visible.value.isEmpty()) return false
        scope.launch {
            val folder =
                LiveResumePolicy.Index(visible.value.map { it.id })
                    .folderTarget(current?.id)
            // If the target id is absent, indexOfFirst gives -1, which becomes 0, so the first row
            // is used.
            val index = visible.value.indexOfFirst { it.id == folder }.coerceAtLeast(0)
            ui.focusedId = visible.value[index].id
            restoring.value = false
            requireUserMove.value = true
            ui.channelScroll.scrollToItem(index)
            // Let two frames pass before moving focus to the selected row.
            withFrameNanos {}
            withFrameNanos {}
            // runCatching keeps a failed focus request from escaping the coroutine.
            runCatching { selected.requestFocus() }
        }
        return true
    }
}
