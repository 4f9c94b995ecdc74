/*
 * Cleans up when a composition effect leaves: it detaches the lifecycle observer, stops the engine
 * and clears the activity's channel-change callback.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class AuraLifecycleDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val engine: AuraEngine,
    private val activity: AuraActivity,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycle.removeObserver(observer)
        engine.stop()
        activity.changeChannel = null
    }

}
