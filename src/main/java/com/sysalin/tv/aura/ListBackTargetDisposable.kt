/*
 * Disposal handle that removes the owner's list-back target from the window and ends its
 * RemoteMotion hold.
 */
package com.sysalin.tv.aura

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

private class ListBackTargetDisposable(
    private val window: Window,
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        ListBackNavigation.remove(window, owner)
        RemoteMotion.end(owner)
    }
}
