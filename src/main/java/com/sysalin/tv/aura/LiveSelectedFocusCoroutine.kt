/*
 * Waits one frame, then asks the selected requester for focus, discarding any exception it throws.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal class LiveSelectedFocusCoroutine(private val selected: FocusRequester) {
    suspend operator fun invoke() {
        withFrameNanos { }
        runCatching { selected.requestFocus() }
    }
}
