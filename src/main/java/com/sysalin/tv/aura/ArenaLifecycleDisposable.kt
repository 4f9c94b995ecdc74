/*
 * When the Compose effect is disposed, removes the observer from the lifecycle so it receives no
 * more events.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ArenaLifecycleDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  public override fun dispose() {
    lifecycle.removeObserver(observer)
  }
}
