/*
 * On disposal, calls the callback held in State at that moment with false, so the latest callback
 * is used.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class ArenaPreviewDisposable(
  private val previewCallback: State<(Boolean) -> kotlin.Unit>,
) : DisposableEffectResult {
  public override fun dispose() {
    previewCallback.value.invoke(false)
  }
}
