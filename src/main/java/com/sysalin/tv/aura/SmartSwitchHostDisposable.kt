/*
 * Sets the engine's smartReady to null when the Compose effect is disposed.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

private class SmartSwitchHostDisposable(
    private val engine: AuraEngine
) : DisposableEffectResult {
    override fun dispose() { engine.smartReady = null }
}
