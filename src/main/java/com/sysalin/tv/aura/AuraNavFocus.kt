package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Waits two frames so the new route is laid out before its requester takes focus.
internal suspend fun requestFocusAfterNavSwitch(
  navFocus: Map<String, FocusRequester>,
  route: MutableState<String>,
) {
  withFrameNanos {}; withFrameNanos {}
  // Failures such as an unattached requester are ignored; an unknown route does nothing.
  runCatching { navFocus[route.value]?.requestFocus() }
}
