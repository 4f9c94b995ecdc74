/*
 * Clears the activity's recommendationBack when the effect is disposed, unless in actor mode,
 * which leaves it untouched.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

private class RecommendationBackDisposable(
    private val actorMode: Boolean,
    private val remoteActivity: AuraActivity?
) : DisposableEffectResult {
    override fun dispose() {
        if (!actorMode) {
            remoteActivity?.recommendationBack = null
        }
    }
}
