/*
 * A DisposableEffect result that clears activity.longOk when the effect leaves composition.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

internal class LongOkDisposer(private val activity: AuraActivity) : DisposableEffectResult {
    override fun dispose() {
        activity.longOk = null
    }
}
