/*
 * Clears the activity's channel-change callback when the owning effect is disposed.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult

class ChangeChannelDisposer(
    private val activity: AuraActivity,
) : DisposableEffectResult {

    override fun dispose() {
        activity.changeChannel = null
    }

}
