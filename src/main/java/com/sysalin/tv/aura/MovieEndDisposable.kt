/*
 * Hands its owner to TrailerSessions.release when the Compose effect is disposed.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

class MovieEndDisposable(private val owner: Any) : DisposableEffectResult {
    override fun dispose() {
        TrailerSessions.release(owner)
    }
}
