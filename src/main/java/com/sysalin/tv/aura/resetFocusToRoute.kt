package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Clears the remembered focus, waits one frame, then focuses the current route's requester.
internal suspend fun resetFocusToRoute(
  focusMemory: FocusMemory,
  navFocus: Map<String, FocusRequester>,
  route: MutableState<String>,
) {
  // All three fields are reset before the frame wait, so focus restarts from empty memory.
  focusMemory.last = null
  focusMemory.catalog = null
  focusMemory.suspended = false
  withFrameNanos { }
  runCatching { navFocus[route.value]?.requestFocus() }
}
