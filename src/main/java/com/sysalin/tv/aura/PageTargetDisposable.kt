/*
 * Disposal handle that reports the owner's page target as unfocused, passing the latest Int
 * provider read from the state.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class PageTargetDisposable(
    private val owner: Any,
    private val latest: State<() -> Int>,
) : DisposableEffectResult {
    override fun dispose() {
        RemotePageTarget.focus(
            owner,
            false,
            latest.value,
        )
    }
}
