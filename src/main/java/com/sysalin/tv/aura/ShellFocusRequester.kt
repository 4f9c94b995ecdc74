/*
 * Requests focus on the shell FocusRequester after waiting one frame.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class ShellFocusRequester(private val shell: FocusRequester) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Wait one frame before requesting focus
        withFrameNanos {}
        // runCatching discards any exception from requestFocus, such as when the requester is not
        // yet attached.
        runCatching { shell.requestFocus() }
    }
}
