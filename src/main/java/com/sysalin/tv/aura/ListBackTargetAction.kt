/*
 * Returns a list to its first item and focuses it, inside a RemoteMotion begin and end pair keyed
 * by owner.
 */
package com.sysalin.tv.aura

import android.view.Window
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester

internal suspend fun listBackTargetAction(
    owner: Any,
    focusManager: FocusManager,
    window: Window?,
    index: MutableIntState,
    currentScroll: State<suspend () -> Unit>,
    first: FocusRequester,
    jumping: MutableState<Boolean>,
) {
    RemoteMotion.begin(owner)
    try {
        // Focus is dropped before the index reset so no old item holds focus while the list
        // scrolls.
        focusManager.clearFocus(force = true)
        index.intValue = 0
        currentScroll.value()
        // Wait two frames so the scrolled list is laid out before focusing.
        withFrameNanos { }
        withFrameNanos { }
        // A failed focus request is swallowed rather than thrown to the caller.
        runCatching { first.requestFocus() }
    } finally {
        // Runs on success, failure or cancellation, releasing the jumping flag and both
        // owner-keyed holds.
        jumping.value = false
        ListBackNavigation.end(window, owner)
        RemoteMotion.end(owner)
    }
}
