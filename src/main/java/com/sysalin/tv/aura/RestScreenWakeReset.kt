/*
 * When the effect is disposed, clears the activity's wakeRest field by setting it to null.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

internal class RestScreenWakeReset(
    private val activity: AuraActivity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.wakeRest = null
    }
}
