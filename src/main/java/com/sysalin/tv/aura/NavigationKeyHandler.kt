/*
 * Turns remote key presses into focus actions. A key-down Up bumps a shared counter. A key-down
 * Down tries to put focus back in priority order. Every other event is left unconsumed.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

fun navigationKeyHandler(
    detailFocus: FocusMemory,
    focusMemory: FocusMemory,
    scope: ColumnScope,
    topPulse: MutableIntState,
    detail: MutableState<AuraCatalog.Item?>,
    route: MutableState<String>,
    homeEntry: FocusRequester,
): (KeyEvent) -> Boolean {
    return handler@{ event ->
    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
        // Incrementing gives each press a new value, so repeated Up presses are still
        // distinguishable, and the event is consumed.
        topPulse.intValue = topPulse.intValue + 1
        return@handler true
    }
    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
        return@handler when {
            // While a detail item is shown, its focus memory alone decides the result, and later
            // branches are not tried even if it fails.
            detail.value != null -> detailFocus.restore()
            // restore() runs here for its effect as well as its result; false falls through to the
            // home-route check.
            focusMemory.restore() -> true
            // requestFocus throws if the requester is not attached, so any failure counts as not
            // handled.
            route.value == "Inicio" -> runCatching { homeEntry.requestFocus() }.getOrDefault(false)
            else -> false
        }
    }
    false
    }
}
