/*
 * When the effect is disposed, passes the stored owner object to TrailerSessions.release.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

internal class RestScreenOwnerRelease(
    private val restOwner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        TrailerSessions.release(restOwner)
    }
}
