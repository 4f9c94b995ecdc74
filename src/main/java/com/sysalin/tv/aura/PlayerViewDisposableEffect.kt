/*
 * On disposal, clears the engine's frame-capture callback only if it is still this effect's own
 * callback, compared by identity, and then unbinds the player from the view.
 */
package com.sysalin.tv.aura

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.ui.PlayerView

internal class PlayerViewDisposableEffect(private val engine: AuraEngine, private val capture: ((Bitmap?) -> Unit) -> Unit, private val view: PlayerView) : DisposableEffectResult {
    override fun dispose() {
        if (engine.captureFrame === capture) engine.captureFrame = null
        view.player = null
    }
}
