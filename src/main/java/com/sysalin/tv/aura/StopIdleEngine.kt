package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class StopIdleEngine(
    private val engine: AuraEngine,
    private val routeState: MutableState<String>,
    private val fullState: MutableState<Boolean>,
    private val miniState: MutableState<Boolean>
) {
    // Outside the live routes, playback stops unless a full or mini player is showing.
    suspend operator fun invoke() {
        // Exact string match: a renamed live route would no longer match here and its playback
        // would be stopped.
        if (routeState.value != "TV en vivo" && routeState.value != "Deportes" &&
            engine.current != null && !fullState.value && !miniState.value
        ) engine.stop()
    }
}
