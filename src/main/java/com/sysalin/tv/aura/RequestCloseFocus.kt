package com.sysalin.tv.aura

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/** Waits for the next frame, then requests focus on the close button; a failed request is ignored. */
suspend fun requestCloseFocus(closeFocus: FocusRequester) {
    // Waiting a frame lets the close button attach before focus is requested.
    withFrameNanos {}
    runCatching { closeFocus.requestFocus() }
}
