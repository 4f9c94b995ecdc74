/*
 * Updates whether focus memory is suspended, then restores focus only when the full-screen player
 * is not showing.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RestoreFocusWhenNotFull(
    private val focusMemory: FocusMemory,
    private val fullState: MutableState<Boolean>,
    private val detailState: MutableState<AuraCatalog.Item?>,
    private val focusScope: CoroutineScope,
    private val detailFocus: FocusMemory,
    private val routeState: MutableState<String>
) {
    suspend operator fun invoke() {
        // The full player or an open details item suspends it, so with details open and the full
        // player closed it is suspended yet restoreFocus still runs.
        focusMemory.suspended = fullState.value || detailState.value != null
        if (!fullState.value) restoreFocus(
            focusScope,
            focusMemory,
            detailFocus,
            detailState,
            fullState,
            routeState
        )
    }
}
