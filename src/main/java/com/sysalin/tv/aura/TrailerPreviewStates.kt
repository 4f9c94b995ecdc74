/*
 * Small helpers read and write Compose state holders for a trailer preview and store user choices
 * as AuraLibrary options. closeFull hides the full menu and gives focus back to the expand control
 * one frame later. trailerPreviewEffect reports to a listener whether the trailer should play, and
 * reports false again on dispose. retry clears the loaded, started and wanted flags, sets shown
 * and counts one more attempt.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun getIntState(state: MutableIntState): Int { return state.intValue }

private fun getBooleanState(state: MutableState<Boolean>): Boolean { return state.value }

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getOptionalBooleanState(state: MutableState<Boolean?>): Boolean? { return state.value }

private fun setOptionalBooleanState(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }

private fun closeFull(scope: CoroutineScope, fullMenu: MutableState<Boolean>, expandRequester: FocusRequester) {
    setBooleanState(fullMenu, false)
    // Waits one frame so the expand control is laid out again before it takes focus.
    scope.launch {
        withFrameNanos { }
        // runCatching catches any exception thrown by requestFocus, so a failed focus request does
        // not fail the launched coroutine.
        runCatching { expandRequester.requestFocus() }
    }
}

private fun toggleSound(library: AuraLibrary, muted: Boolean) {
    // The stored option is the inverse of muted: muted true stores "no".
    library.setOption("trailer_sound", if (muted) "no" else "yes")
}

private fun trailerPreviewEffect(
    enabled: Boolean,
    listener: State<(Boolean) -> Unit>,
    loaded: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // The listener state is read on each call, so the dispose call uses whatever callback is
    // current then, not the one seen when the effect started.
    val emit = { should: Boolean ->
        readBooleanCallback(listener)(should)
    }
    // Play is reported only when all three are true. For example, loaded and visible but not
    // enabled reports false.
    emit((getBooleanState(loaded) && enabled) && getBooleanState(visible))
    return effectScope.onDispose {
        // Sending false on dispose keeps the listener from being left with a stale true.
        emit(false)
    }
}

private fun retry(
    loaded: MutableState<Boolean>,
    started: MutableState<Boolean>,
    wanted: MutableState<Boolean>,
    shown: MutableState<Boolean>,
    trailerAttempt: MutableIntState,
) {
    setBooleanState(loaded, false)
    setBooleanState(started, false)
    setBooleanState(wanted, false)
    setBooleanState(shown, true)
    // Each retry gets a distinct attempt count, for example 2 becomes 3.
    setIntState(trailerAttempt, getIntState(trailerAttempt) + 1)
}

private fun autoTrailerChanged(library: AuraLibrary, on: Boolean, shown: MutableState<Boolean>) {
    // shown is cleared before the option is stored, whichever way the option is set.
    setBooleanState(shown, false)
    library.setOption("auto_trailers", if (on) "yes" else "no")
}

private fun setStringState(state: MutableState<String>, value: String) { state.value = value }

internal fun setFloatState(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun setTextureState(state: MutableState<TrailerTexture?>, value: TrailerTexture?) { state.value = value }

internal fun readBooleanCallback(state: State<(Boolean) -> Unit>): (Boolean) -> Unit { return state.value }

internal fun readAction(state: State<() -> Unit>): () -> Unit { return state.value }

private fun setIntState(state: MutableIntState, value: Int) { state.intValue = value }
