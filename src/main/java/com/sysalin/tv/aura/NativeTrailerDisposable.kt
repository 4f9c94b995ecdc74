/*
 * Tears down a native trailer player when its Compose effect is disposed, undoing the observer and
 * listener registrations before the player itself is released.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

/** Detaches the lifecycle observer and listener, then releases the trailer player. */
class NativeTrailerDisposable(
    private val trailerLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val listener: NativeTrailerPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        trailerLifecycle.removeObserver(observer)
        player.removeListener(listener)
        // The surface is detached first, and release comes last because the player cannot be used
        // afterwards.
        player.clearVideoSurface()
        player.release()
    }
}
