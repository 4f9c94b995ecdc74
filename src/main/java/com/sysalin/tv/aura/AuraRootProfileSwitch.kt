/*
 * Suspend effect that resets the root UI whenever the library's active profile differs from the
 * one shown. It records the new profile, closes the mini, detail and full views, returns the route
 * to "Inicio", and clears history and remembered focus. It then bumps a pulse counter and waits a
 * frame before focusing the "Inicio" navigation entry.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class AuraRootProfileSwitch(
    private val library: AuraLibrary,
    private val routeHistory: NavigationHistory,
    private val focusMemory: FocusMemory,
    private val shownProfile: MutableState<String>,
    private val mini: MutableState<Boolean>,
    private val detail: MutableState<AuraCatalog.Item?>,
    private val full: MutableState<Boolean>,
    private val route: MutableState<String>,
    private val topPulse: MutableIntState,
    private val navFocus: Map<String, FocusRequester>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Running again for the same profile does nothing.
        if (shownProfile.value == library.profileId) return
        shownProfile.value = library.profileId
        mini.value = false; detail.value = null; full.value = false; route.value = "Inicio"
        routeHistory.clear(); focusMemory.last = null
        topPulse.intValue = topPulse.intValue + 1
        // Wait one frame before moving focus back to the home entry
        withFrameNanos {}
        runCatching { navFocus["Inicio"]?.requestFocus() }
    }
}
