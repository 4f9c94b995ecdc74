package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Where focus goes back to in a page: the last element a screen remembered, else its catalog.
 * While [suspended] (the full player or a detail covers the page) nothing is restored.
 */
class FocusMemory {
    var last: FocusRequester? = null
    var catalog: FocusRequester? = null
    var suspended = false

    /** True when a remembered element took focus. */
    fun restore(): Boolean {
        if (suspended) return false
        val target = last ?: catalog ?: return false
        return runCatching { target.requestFocus() }.isSuccess
    }
}

/** Once the frame is laid out, focus goes back into the open detail, or else into the page. */
internal fun restoreFocus(
    scope: CoroutineScope,
    focusMemory: FocusMemory,
    detailFocus: FocusMemory,
    detail: MutableState<AuraCatalog.Item?>,
    full: MutableState<Boolean>,
    route: MutableState<String>,
) {
    scope.launch {
        withFrameNanos { }
        if (full.value) return@launch
        if (detail.value != null) detailFocus.restore() else focusMemory.restore()
    }
}
