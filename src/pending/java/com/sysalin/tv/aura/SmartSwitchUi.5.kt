/*
 * Wraps the signal-comparison step of Smart Switch setup in a feature sheet and forwards every
 * parameter unchanged, so this function holds no state itself. The caller owns the MutableState
 * and MutableIntState holders, so writes made inside the content reach the caller's state
 * directly.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Sheet of the Smart Switch setup screen that compares signals; its content is
 * rendered by [SmartSwitchSetupContentSheet].
 */
@Composable
private fun SmartSwitchSetupSheet(
    onDismiss: () -> Unit,
    item: AuraCatalog.Item,
    session: AuraSession,
    stepIndex: MutableIntState,
    candidates: MutableState<List<AuraCatalog.Item>>,
    isLoading: MutableState<Boolean>,
    selectedIndex: MutableIntState,
    showDetails: MutableState<Boolean>,
    query: MutableState<String>,
    labels: MutableState<Map<String, String>>,
    sessionState: MutableState<AuraSession>,
    searchIndex: MutableState<ChannelSearchIndex>,
    isBusy: MutableState<Boolean>,
    preview: SmartPreview,
    focusedIndex: MutableIntState,
    pickedItem: MutableState<AuraCatalog.Item>,
    isRunning: MutableState<Boolean>,
    message: MutableState<String>,
    isPaused: MutableState<Boolean>,
    isChecked: MutableState<Boolean>,
    requester: FocusRequester,
    onSelect: (AuraCatalog.Item) -> Unit,
    scope: CoroutineScope,
    store: SmartSwitchStore,
    isActive: MutableState<Boolean>,
) {
    // The same onDismiss closes the sheet here and is also forwarded to the content, so both exits
    // go through one callback.
    FeatureSheet("Comparar señal · AURA Smart Switch", onDismiss, true) {
        // Arguments are positional, so their order must match the content function's parameter
        // list; onDismiss comes after store, and the final this passes the content lambda's
        // receiver along.
        SmartSwitchSetupContentSheet(
            item,
            session,
            stepIndex,
            candidates,
            isLoading,
            selectedIndex,
            showDetails,
            query,
            labels,
            sessionState,
            searchIndex,
            isBusy,
            preview,
            focusedIndex,
            pickedItem,
            isRunning,
            message,
            isPaused,
            isChecked,
            requester,
            onSelect,
            scope,
            store,
            onDismiss,
            isActive,
            this,
        )
    }
}
