package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Waits one frame, then focuses the requester registered for the current route.
internal suspend fun navFocusRequest1(navFocus: Map<String, FocusRequester>, route: MutableState<String>) {
  // Lets the frame finish composing so the route's requester is attached first.
  withFrameNanos { }
  // requestFocus throws when no node is attached; that failure is ignored.
  runCatching { navFocus[route.value]?.requestFocus() }
}
