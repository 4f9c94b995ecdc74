/*
 * Cleanup for a preview browser effect. It reports false through the callback held in the State at
 * dispose time. Only when the preview was active does it put back the view's earlier
 * keep-screen-on flag.
 */
package com.sysalin.tv.aura

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class PreviewBrowserDispose(
    private val previewActive: Boolean,
    private val browserView: View,
    private val previous: Boolean,
    private val reportState: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        reportState.value(false)
        if (previewActive) browserView.keepScreenOn = previous
    }
}
