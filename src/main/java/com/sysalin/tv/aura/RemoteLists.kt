/*
 * Wraps the standard lazy column, row and vertical grid so that each adds remote-control behaviour
 * on top of the normal layout. Every container builds a back handler through listBackTarget. That
 * handler registers with ListBackNavigation while the list holds focus and, on back, can consume
 * the press to scroll to the first item and refocus it. The focused item index reaches the handler
 * through a setter, passed to BackListScope for column and row or to LocalGridBackTracker for the
 * grid. Column and grid also register a page-step count through pageTarget, and all three draw the
 * position badge.
 */
package com.sysalin.tv.aura

import android.graphics.Color
import android.graphics.Paint
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.launch

/* Lazy containers with the same parameters as LazyColumn/LazyRow/
 * LazyVerticalGrid that add back-to-start navigation, a page focus
 * target and a position badge on top of the standard layouts. */

/* Draws "current / total" in the bottom-right corner once the list
 * has at least 20 items and is scrolled past its first item. */
@Composable
private fun positionBadge(modifier: Modifier, position: () -> Pair<Int, Int>): Modifier {
    // One Paint is remembered across frames and draws both the backdrop and the text, so its color
    // is set again before each shape.
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    return modifier.drawWithContent {
        drawContent()
        val (index, total) = position()
        // With index 4 of 50 items the badge reads 5 / 50; at index 0, or with 19 items, nothing
        // is drawn.
        if (total >= 20 && index > 0) {
            val text = "${index + 1} / $total"
            paint.textSize = 10.sp.toPx()
            val textWidth = paint.measureText(text)
            val right = size.width - 6.dp.toPx()
            val bottom = size.height - 5.dp.toPx()
            val pad = 5.dp.toPx()
            // Backdrop color as a packed ARGB value; the literal is a Long, and toInt keeps its
            // bit pattern.
            paint.color = 0xD008101B.toInt()
            val textLeft = right - textWidth
            // The box runs from two pads left of the text to the right edge and is textSize plus
            // two pads tall, so the text, drawn one pad in, gets a one-pad margin on each side.
            drawContext.canvas.nativeCanvas.drawRoundRect(
                textLeft - 2 * pad,
                bottom - paint.textSize - 2 * pad,
                right,
                bottom,
                5.dp.toPx(),
                5.dp.toPx(),
                paint
            )
            paint.color = Color.WHITE
            // The baseline sits one pad plus 2dp above the box bottom, keeping descenders inside
            // the backdrop.
            drawContext.canvas.nativeCanvas.drawText(text, textLeft - pad, bottom - pad - 2.dp.toPx(), paint)
        }
    }
}

/**
 * Column variant; the helper lambdas are remembered per state, so passing a new LazyListState
 * rebuilds them against it.
 */
@Composable
fun AuraLazyColumn(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    reverseLayout: Boolean = false,
    verticalArrangement: Arrangement.Vertical =
        if (!reverseLayout) Arrangement.Top else Arrangement.Bottom,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    userScrollEnabled: Boolean = true,
    content: LazyListScope.() -> Unit
) {
    // Called at back-press time with the focused index, so it reads the live scroll position
    // rather than values captured during composition.
    val hasItemsAbove = remember(state) { { index: Int ->
        ListBackPolicy.needsStart(
            index,
            state.firstVisibleItemIndex,
            state.firstVisibleItemScrollOffset
        )
    } }
    val scrollToTop = remember(state) {
        suspend {
            state.scrollToItem(0)
        }
    }
    // The focus modifier joins the caller's modifier, while the requester and index setter go to
    // the item scope.
    val (backModifier, listFocusRequester, setListIndex) =
        listBackTarget(hasItemsAbove, scrollToTop)
    // The raised depth applies only to the content, so lists nested in the items register one
    // level deeper; this list's own depth was read by listBackTarget before the increase.
    CompositionLocalProvider(LocalListBackDepth provides LocalListBackDepth.current + 1) {
        // A page moves one less than the visible item count, never below 1: with 6 items visible
        // it moves 5, and with one visible item it still moves 1.
        LazyColumn(
            modifier = positionBadge(
                pageTarget(modifier.then(backModifier)) {
                    (state.layoutInfo.visibleItemsInfo.size - 1).coerceAtLeast(1)
                }
            ) { state.firstVisibleItemIndex to state.layoutInfo.totalItemsCount },
            state = state,
            contentPadding = contentPadding,
            reverseLayout = reverseLayout,
            verticalArrangement = verticalArrangement,
            horizontalAlignment = horizontalAlignment,
            userScrollEnabled = userScrollEnabled,
            content = {
                BackListScope(
                    this,
                    listFocusRequester,
                    setListIndex
                ).content()
            }
        )
    }
}

/**
 * Row variant: same back handling and badge as the column, but with no page target, so a focused
 * row registers no page steps.
 */
@Composable
fun AuraLazyRow(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    reverseLayout: Boolean = false,
    horizontalArrangement: Arrangement.Horizontal =
        if (!reverseLayout) Arrangement.Start else Arrangement.End,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    userScrollEnabled: Boolean = true,
    content: LazyListScope.() -> Unit
) {
    val hasItemsAbove = remember(state) { { index: Int ->
        ListBackPolicy.needsStart(
            index,
            state.firstVisibleItemIndex,
            state.firstVisibleItemScrollOffset
        )
    } }
    val scrollToTop = remember(state) {
        suspend {
            state.scrollToItem(0)
        }
    }
    val (backModifier, listFocusRequester, setListIndex) =
        listBackTarget(hasItemsAbove, scrollToTop)
    CompositionLocalProvider(LocalListBackDepth provides LocalListBackDepth.current + 1) {
        LazyRow(
            modifier = positionBadge(modifier.then(backModifier)) {
                state.firstVisibleItemIndex to state.layoutInfo.totalItemsCount
            },
            state = state,
            contentPadding = contentPadding,
            reverseLayout = reverseLayout,
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = verticalAlignment,
            userScrollEnabled = userScrollEnabled,
            content = {
                BackListScope(
                    this,
                    listFocusRequester,
                    setListIndex
                ).content()
            }
        )
    }
}

/**
 * Grid variant. Page steps count the distinct visible rows; the back
 * target is handed to the items through LocalGridBackTracker.
 */
@Composable
fun AuraLazyGrid(
    columns: GridCells,
    modifier: Modifier = Modifier,
    state: LazyGridState = rememberLazyGridState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    reverseLayout: Boolean = false,
    verticalArrangement: Arrangement.Vertical =
        if (!reverseLayout) Arrangement.Top else Arrangement.Bottom,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    userScrollEnabled: Boolean = true,
    content: LazyGridScope.() -> Unit
) {
    // The grid also passes firstVisibleItemIndex, which counts cells, not rows.
    val hasItemsAbove = remember(state) { { index: Int ->
        ListBackPolicy.needsStart(
            index,
            state.firstVisibleItemIndex,
            state.firstVisibleItemScrollOffset
        )
    } }
    val scrollToTop = remember(state) {
        suspend {
            state.scrollToItem(0)
        }
    }
    val (backModifier, listFocusRequester, setListIndex) =
        listBackTarget(hasItemsAbove, scrollToTop)
    // Grid content is passed through unchanged, so the requester and index setter reach the items
    // through this local instead of a wrapping scope.
    CompositionLocalProvider(
        LocalGridBackTracker provides GridBackTracker(listFocusRequester, setListIndex),
        LocalListBackDepth provides LocalListBackDepth.current + 1
    ) {
        LazyVerticalGrid(
            columns = columns,
            modifier = positionBadge(
                pageTarget(modifier.then(backModifier)) {
                    // Counts rows rather than cells: 12 visible cells in 3 columns over 4 rows
                    // give a step of 4.
                    state.layoutInfo.visibleItemsInfo.map { it.row }.distinct().size.coerceAtLeast(1)
                }
            ) { state.firstVisibleItemIndex to state.layoutInfo.totalItemsCount },
            state = state,
            contentPadding = contentPadding,
            reverseLayout = reverseLayout,
            verticalArrangement = verticalArrangement,
            horizontalArrangement = horizontalArrangement,
            userScrollEnabled = userScrollEnabled,
            content = content
        )
    }
}

/* Registers the list as a page target while it holds focus; the
 * registration is dropped when the list leaves the composition. */
@Composable
private fun pageTarget(modifier: Modifier, steps: () -> Int): Modifier {
    // Identity token for this list's registration, shared by the focus and dispose calls.
    val key = remember { Any() }
    // callback.value is read when focus changes, so the steps lambda from the latest composition
    // is the one handed over.
    val callback = rememberUpdatedState(steps)
    // Keyed on a token that never changes, so onDispose fires only when the list leaves the
    // composition.
    DisposableEffect(key) { onDispose { RemotePageTarget.dispose(key, callback) } }
    val onFocus = { focused: Boolean ->
        RemotePageTarget.focus(key, focused, callback.value)
    }
    return modifier.then(onPageFocus(Modifier, onFocus))
}

/**
 * onFocusChanged comes before focusGroup so it observes the group's focus target; hasFocus is then
 * true while any item inside is focused.
 */
private fun onPageFocus(modifier: Modifier, onFocus: (Boolean) -> Unit): Modifier =
    modifier.onFocusChanged { f -> onFocus(f.hasFocus) }.focusGroup()

/* Back handling for a list: while enabled, a back press first scrolls
 * the list to its start and refocuses it before the outer handling
 * takes over. Returns the focus modifier, the list's focus requester
 * and a setter for the focused item index. */
@Composable
private fun listBackTarget(
    hasItemsAbove: (Int) -> Boolean,
    scrollToStart: suspend () -> Unit
): Triple<Modifier, FocusRequester, (Int) -> Unit> {
    val context = LocalContext.current
    val view = LocalView.current
    // Inside a dialog, the view's parent supplies the dialog window; otherwise the activity's
    // window is used, and the result may be null.
    val window = (view.parent as? DialogWindowProvider)?.window ?: context.remoteActivity()?.window
    val focusRequester = remember { FocusRequester() }
    val key = remember { Any() }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // When either local is false, the focus registration reports unfocused and onBackPressed
    // declines every press.
    val enabled = LocalListBackToStart.current && LocalPageActive.current
    val depth = LocalListBackDepth.current
    val listIndex = remember { mutableIntStateOf(0) }
    // Set when a jump starts; while it is true, further back presses are consumed without starting
    // another scroll.
    val startJumped = remember { mutableStateOf(false) }
    // Lets the handler and the launched action use the latest lambdas passed by the container.
    val hasItemsAboveState = rememberUpdatedState(hasItemsAbove)
    val scrollToStartState = rememberUpdatedState(scrollToStart)
    // The result tells whether the press was consumed: false lets outer handling run, true keeps
    // it here.
    val onBackPressed = {
        when {
            !enabled -> false
            startJumped.value -> true
            // If the list is already at its start for the focused index, the press is declined and
            // outer handling runs at once.
            !hasItemsAboveState.value(listIndex.intValue) -> false
            else -> {
                // Flagged before the coroutine launches, so a second press that arrives during the
                // scroll takes the branch above.
                startJumped.value = true
                ListBackNavigation.begin(window, key)
                // Scrolls, refocuses the first item, then ends the pending BACK and the motion.
                scope.launch {
                    listBackTargetAction(key, focusManager, window, listIndex, scrollToStartState, focusRequester, startJumped)
                }
                true
            }
        }
    }
    // The handler registered on focus calls through this state, so a press after recomposition
    // runs the newest closure with its current enabled value.
    val onBackPressedState = rememberUpdatedState(onBackPressed)
    // Also keyed on window, so if the window changes, the registration under the old one is
    // dropped.
    DisposableEffect(window, key) {
        onDispose { ListBackNavigation.dispose(window, key) }
    }
    val modifier = Modifier
        .onFocusChanged {
            // Depth travels with each registration so nested lists can be told apart.
            ListBackNavigation.focus(window, key, it.hasFocus && enabled, { onBackPressedState.value() }, depth)
        }
        .focusGroup()
    // The stored index is what hasItemsAbove receives on the next back press.
    val setListIndex = { index: Int -> listIndex.intValue = index }
    return Triple(modifier, focusRequester, setListIndex)
}
