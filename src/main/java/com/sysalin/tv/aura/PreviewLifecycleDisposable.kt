package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Detaches the lifecycle observer and closes the preview; output is released
 * only while the lifecycle is still at least started.
 */
internal class PreviewLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val preview: SmartPreview,
) : DisposableEffectResult {
  override fun dispose() {
    // Removing the observer first keeps lifecycle events from reaching a preview that is already
    // closed.
    lifecycle.removeObserver(observer)
    // If disposal happens after the lifecycle has dropped below STARTED, the output is kept.
    preview.close(restore = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
  }
}
