/*
 * Key handler for the search result grid that returns true only when it consumes the key press and
 * moves focus to the expand target.
 */
package com.sysalin.tv.aura

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// While no trend shelves are shown, Right on the last column or the last item moves focus to the expand target.
private class PreviewBrowserResultGridKeyHandler(
    private val shelves: List<SearchTrendShelf>,
    private val ui: SearchUiState,
    private val pending: AuraCatalog.Item?,
    private val rows: List<AuraCatalog.Item>,
    private val columns: Int,
    private val expand: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (shelves.isNotEmpty() || keyEvent.type != KeyEventType.KeyDown) return false
        if (keyEvent.key != Key.DirectionRight) return false
        // The highlighted item is used first; pending is the fallback when nothing is highlighted.
        val target = ui.highlighted ?: pending
        // Items are matched by type and id together, not by object identity.
        val index = rows.indexOfFirst { it.type == target?.type && it.id == target?.id }
        // With columns 4, indexes 3 and 7 pass as last-column cells (7 % 4 == 3); index 5 also
        // passes when rows has six items. A target not found gives -1 and returns false.
        if (index < 0 || index % columns != columns - 1 && index != rows.lastIndex) return false
        // A failing focus request is swallowed, yet the key still counts as handled.
        runCatching { expand.requestFocus() }
        return true
    }
}
