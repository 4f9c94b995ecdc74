/*
 * Focus callback that asks for a preview of its candidate on the current target session whenever
 * that candidate gains focus.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class SmartSwitchFocusPreview(
    private val targetSession: MutableState<AuraSession?>,
    private val candidate: AuraCatalog.Item,
    private val previewRequest: MutableState<Pair<AuraSession, AuraCatalog.Item>?>,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        // Losing focus or a null target session leaves the preview request unchanged.
        if (it.isFocused) targetSession.value?.let { target ->
            previewRequest.value = target to candidate
        }
    }
}
