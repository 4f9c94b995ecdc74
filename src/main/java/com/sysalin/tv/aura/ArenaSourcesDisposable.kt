package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ArenaSourcesDisposable(
  private val sources: MutableState<List<ArenaSource>>,
) : DisposableEffectResult {
  public override fun dispose() {
    // Each source's engine is stopped before the source is closed, for the list held at dispose
    // time.
    sources.value.forEach { source ->
          source.engine.stop()
          source.close()
        }
  }
}
