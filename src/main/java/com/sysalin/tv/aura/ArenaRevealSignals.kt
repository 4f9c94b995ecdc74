/*
 * Sets showSignals to true only after two frames have been awaited.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

suspend fun revealSignals(showSignals: MutableState<Boolean>) {
    withFrameNanos { }
    withFrameNanos { }
    showSignals.value = true
}
