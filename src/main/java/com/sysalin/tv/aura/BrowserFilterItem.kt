/*
 * Draws one filter entry as a BrowserAction, shown as selected when its kind equals the search
 * state's current kind.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BrowserFilterItem(
    private val items: List<Pair<String, String>>,
    private val ui: SearchUiState,
    private val coroutineScope: CoroutineScope,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val (kind, label) = items[index]
        val selected = ui.kind == kind
        // Remembered on ui, kind and scope, so the click lambda is rebuilt only when one of them
        // changes.
        val onClick: () -> Unit = remember(ui, kind, coroutineScope) {
            {
                ui.kind = kind
                ui.highlighted = null
                // Picking a kind also clears the highlight and scrolls ui.scroll back to item 0,
                // launched on the given scope.
                coroutineScope.launch {
                    ui.scroll.scrollToItem(0)
                }
            }
        }
        BrowserAction(label, selected = selected, onClick = onClick)
    }

}
