/*
 * Clears the activity's media-action callback when the owning effect is disposed.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

class MediaActionDisposer(
    private val activity: AuraActivity,
) : DisposableEffectResult {

    override fun dispose() {
        activity.mediaAction = null
    }

}
