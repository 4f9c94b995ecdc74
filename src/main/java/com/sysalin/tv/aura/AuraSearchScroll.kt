/*
 * Moves the search list's scroll state back to index 0, its first item.
 */
package com.sysalin.tv.aura

internal suspend fun scrollSearchToTop(searchUi: SearchUiState) {
  searchUi.scroll.scrollToItem(0)
}
