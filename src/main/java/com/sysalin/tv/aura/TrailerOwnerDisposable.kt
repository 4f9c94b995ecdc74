/*
 * Effect cleanup that passes its owner to TrailerSessions.release whenever the enclosing
 * DisposableEffect is disposed.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

private class TrailerOwnerDisposable(
    private val trailerOwner: Any?,
) : DisposableEffectResult {
    override fun dispose() = TrailerSessions.release(trailerOwner)
}
