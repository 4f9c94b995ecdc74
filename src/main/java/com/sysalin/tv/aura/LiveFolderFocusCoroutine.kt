/*
 * Scrolls the folder list to the top and, two frames later, focuses the first folder, ignoring any
 * failure to take focus.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal class LiveFolderFocusCoroutine(
    private val ui: LiveUiState,
    private val firstFolder: FocusRequester,
) {
    suspend operator fun invoke() {
        ui.folderScroll.scrollToItem(0)
        withFrameNanos { }
        withFrameNanos { }
        runCatching { firstFolder.requestFocus() }
    }
}
