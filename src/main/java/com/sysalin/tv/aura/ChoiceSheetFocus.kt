package com.sysalin.tv.aura

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * The frames let the target attach, since requestFocus throws on an unattached requester.
 */
internal suspend fun focusFirstChoice(first: FocusRequester) {
    // Waits two frames before requesting focus; a failed request is ignored.
    withFrameNanos { }; withFrameNanos { }; runCatching { first.requestFocus() }
}
