/*
 * Clears a window flag from the activity when the effect is disposed.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class RestScreenWindowFlagDisposer(
    private val activity: AuraActivity,
    private val flag: Int,
    private val visible: MutableState<Boolean>,
    private val activePlayback: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // visible is read at disposal time, while activePlayback is fixed when the object is
        // built.
        if (visible.value && activePlayback) {
            activity.window.clearFlags(flag)
        }
    }
}
