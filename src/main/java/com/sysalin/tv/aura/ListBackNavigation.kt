package com.sysalin.tv.aura

import android.view.Window
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import java.util.WeakHashMap

val LocalListBackToStart = staticCompositionLocalOf { true }

val LocalListBackDepth = staticCompositionLocalOf { 0 }

val LocalGridBackTracker = staticCompositionLocalOf<GridBackTracker?> { null }

/** A grid's back target as its items see it: the first item's requester and the focus report. */
class GridBackTracker(val first: FocusRequester, val focused: (Int) -> Unit)

/**
 * The back targets of each window (a BackTargetRegistry apiece) and the tokens that give the
 * window's native BACK priority over them.
 */
object ListBackNavigation {
    private val registries = WeakHashMap<Window, BackTargetRegistry>()
    private val blocks = WeakHashMap<Window, MutableSet<Any>>()

    private fun registry(window: Window?) = window?.let { registries.getOrPut(it) { BackTargetRegistry() } }

    fun block(window: Window?, token: Any, on: Boolean) {
        if (window == null) return
        val tokens = blocks.getOrPut(window) { mutableSetOf() }
        if (on) tokens.add(token) else tokens.remove(token)
    }

    fun focus(window: Window?, owner: Any, active: Boolean, jump: () -> Boolean, depth: Int) =
        registry(window)?.focus(owner, active, depth) { jump() }

    fun begin(window: Window?, owner: Any) = registry(window)?.begin(owner)

    fun end(window: Window?, owner: Any) = registry(window)?.end(owner)

    fun remove(window: Window?, owner: Any) = registry(window)?.remove(owner)

    fun dispose(window: Window?, owner: Any) = remove(window, owner)

    /** True when a list of the window took this BACK (scrolled back to its start). */
    fun go(window: Window?): Boolean =
        window != null && blocks[window].isNullOrEmpty() && registry(window)?.go() == true
}

// Blocks the window's native back handling while this composable is in the composition.
@Composable
fun NativeBackPriority() {
    val view = LocalView.current
    val context = LocalContext.current
    // Inside a dialog, the dialog's own window is used instead of the activity's.
    val window = (view.parent as? DialogWindowProvider)?.window ?: context.remoteActivity()?.window
    // The token is remembered so recomposition keeps the same effect key, and its identity ties
    // each release to the block this instance made.
    val token = remember { Any() }
    // Keyed on the window, so if it changes the old window is released in onDispose before the new
    // one is blocked.
    DisposableEffect(window, token) {
        ListBackNavigation.block(window, token, true)
        onDispose { ListBackNavigation.block(window, token, false) }
    }
}

fun <T> LazyGridScope.backItems(
    items: List<T>,
    key: ((T) -> Any)? = null,
    itemContent: @Composable LazyGridItemScope.(T) -> Unit
) = items(items.size, key = key?.let { k -> { k(items[it]) } }) { index ->
    val tracker = LocalGridBackTracker.current
    // With no tracker provided, items render unwrapped and report no focus.
    if (tracker == null) itemContent(items[index]) else BackItem(index, tracker.first, tracker.focused) { itemContent(items[index]) }
}

fun <T> LazyGridScope.backItemsIndexed(
    items: List<T>,
    key: ((Int, T) -> Any)? = null,
    itemContent: @Composable LazyGridItemScope.(Int, T) -> Unit
) = items(items.size, key = key?.let { k -> { k(it, items[it]) } }) { index ->
    val tracker = LocalGridBackTracker.current
    if (tracker == null) itemContent(index, items[index]) else BackItem(index, tracker.first, tracker.focused) { itemContent(index, items[index]) }
}

// Wraps a grid item: the first item gets the tracker's requester, and focus entering an item reports its index.
@Composable
internal fun BackItem(index: Int, requester: FocusRequester, onFocused: (Int) -> Unit, content: @Composable () -> Unit) {
    // hasFocus with focusGroup reports the index when any descendant of the item takes focus.
    Box(
        Modifier.then(if (index == 0) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { if (it.hasFocus) onFocused(index) }
            .focusGroup()
    ) { content() }
}
