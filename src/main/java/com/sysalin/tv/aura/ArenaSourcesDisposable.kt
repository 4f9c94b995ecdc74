package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ArenaSourcesDisposable(
  private val sources: MutableState<List<ArenaSource>>,
) : DisposableEffectResult {
  public override fun dispose() {
    // Each source of the list held at dispose time is closed; close() stops only the engines the
    // sources own, so the shell's shared engine keeps playing in the mini player.
    sources.value.forEach { it.close() }
  }
}
