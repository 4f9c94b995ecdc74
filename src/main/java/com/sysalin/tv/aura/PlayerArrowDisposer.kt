/*
 * A DisposableEffect result that sets activity.playerArrow to null when the effect leaves
 * composition.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerArrowDisposer(private val activity: AuraActivity) : DisposableEffectResult {
    override fun dispose() {
        activity.playerArrow = null
    }
}
