/*
 * Click handler for one candidate item: it makes the candidate the selection and clears the
 * confirmed flag, so every new pick must be confirmed again.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState

internal class SmartSwitchConfirmSelection(
    private val candidate: AuraCatalog.Item,
    private val selected: MutableState<AuraCatalog.Item?>,
    private val confirmed: MutableState<Boolean>,
    private val targetSession: MutableState<AuraSession?>,
    private val previewRequest: MutableState<Pair<AuraSession, AuraCatalog.Item>?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = candidate
        confirmed.value = false
        // With no target session set, no preview request is made.
        targetSession.value?.let { target ->
            previewRequest.value = target to candidate
        }
    }
}
