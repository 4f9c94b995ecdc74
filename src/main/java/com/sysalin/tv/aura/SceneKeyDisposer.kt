/*
 * A DisposableEffect result that clears activity.sceneKey when the effect leaves composition.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

internal class SceneKeyDisposer(private val activity: AuraActivity) : DisposableEffectResult {
    override fun dispose() {
        activity.sceneKey = null
    }
}
