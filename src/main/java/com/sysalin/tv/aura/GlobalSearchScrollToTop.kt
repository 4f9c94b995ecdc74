/*
 * Scrolls the search results list back to its first item.
 */
package com.sysalin.tv.aura

private suspend fun globalSearchScrollToTop(ui: SearchUiState) {
    ui.scroll.scrollToItem(0)
}
