/*
 * Cleanup for a preview browser effect: it removes the lifecycle observer first, so that observer
 * gets no more events, then stops the preview engine.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class PreviewBrowserLifecycleDispose(
    private val lifecycle: Lifecycle,
    private val listener: LifecycleEventObserver,
    private val preview: AuraEngine
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(listener)
        preview.stop()
    }
}
