package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** Reports that the trailer preview is no longer playing when it leaves composition. */
class TrailerPreviewPlaybackDisposable(
    private val playbackReport: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the current callback from state at dispose time, not one captured earlier.
        playbackReport.value(false)
    }
}
