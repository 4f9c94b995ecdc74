/*
 * Pages a row of trend items with the D-pad: right on the last visible item goes to the next page,
 * and left on the first item goes back. A handled press stores its direction in pendingDirection
 * along with the new page value and consumes the event.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class SearchTrendKeyHandler(
    private val index: Int,
    private val visible: List<AuraCatalog.Item>,
    private val currentPage: Int,
    private val lastPage: Int,
    private val pendingDirection: MutableIntState,
    private val page: MutableIntState
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // Only the first KeyDown counts, so held keys (repeatCount above 0) and key-ups are not
        // consumed.
        if (event.type != KeyEventType.KeyDown || event.nativeKeyEvent.repeatCount != 0) {
            return false
        }
        val direction = when {
            // With lastPage 2, right on page 2 gives 0, so paging stops at both ends.
            event.key == Key.DirectionRight && index == visible.lastIndex && currentPage < lastPage -> 1
            event.key == Key.DirectionLeft && index == 0 && currentPage > 0 -> -1
            else -> 0
        }
        if (direction == 0) {
            return false
        }
        pendingDirection.intValue = direction
        page.intValue = currentPage + direction
        return true
    }
}
