package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the trailer preview's lifecycle observer when it leaves composition. */
class TrailerPreviewLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val listener: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this, the observer keeps receiving lifecycle events after the preview is gone.
     */
    override fun dispose() { lifecycle.removeObserver(listener) }
}
