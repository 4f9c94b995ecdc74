/*
 * Detaches the given listener from the player when the Compose effect is disposed; a null player
 * makes disposal do nothing.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposableEffect(private val player: ExoPlayer?, private val listener: PlayerSurfaceListener) : DisposableEffectResult {
    override fun dispose() {
        player?.removeListener(listener)
    }
}
