package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

suspend fun requestRouteFocus(navFocus: Map<String, FocusRequester>, route: MutableState<String>) {
    // Wait one frame so the route's focus target is attached before requesting focus
    withFrameNanos { }
    // Focus requests on a target that is not yet attached can throw; such failures are ignored.
    runCatching {
        navFocus[route.value]?.requestFocus()
    }
}
