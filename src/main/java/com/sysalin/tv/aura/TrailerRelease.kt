package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

// Releases the trailer session of the owner when the effect leaves composition.
class TrailerRelease(private val trailerOwner: Any) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition, releasing this owner's trailer session.
        TrailerSessions.release(owner = trailerOwner)
    }
}
