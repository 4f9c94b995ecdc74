/*
 * Compose controls for choosing among options drawn over artwork: two tile buttons and a dialog
 * sheet listing keyed rows. The sheet shares an ArtworkPickerState with its caller, whose scroll
 * state drives the list and whose focused field records the key of the last focused row. On entry
 * the sheet picks one restore target with PickerRestorePolicy, scrolls it into view and focuses
 * it. Each row reports its label to onFocused only after focus has rested on it, and a click
 * passes the row's key to choose. Each row pair's first value is its key and its second is the
 * label that art and onFocused receive.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Tile whose border is bright when focused or selected but thick only when focused, with width
 * between 94 and 150 dp and text over a darkened bottom gradient.
 */
@Composable
fun ArtworkSportButton(
    text: String,
    art: String,
    selected: Boolean,
    choose: () -> Unit,
) {
    // onFocusChanged sits before clickable in the chain, so it observes the focus target that
    // clickable adds; moved after it, focused would stay false.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Box(
        Modifier
            .widthIn(min = 94.dp, max = 150.dp)
            .height(49.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .border(
                if (focused) 2.dp else 1.dp,
                Color.White.copy(alpha = if (focused || selected) 1f else 0.4f),
                shape,
            )
            .auraFocusLight()
            .clickable(onClick = choose)
    ) {
        CategoryArtwork(art, Modifier.matchParentSize())
        Box(
            Modifier
                .matchParentSize()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(.7f)))),
        )
        Txt(
            text,
            12,
            bold = true,
            maxLines = 1,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 9.dp, vertical = 7.dp),
        )
    }
}

@Composable
fun ArtworkChoiceSheet(
    title: String,
    rows: List<Pair<String, String>>,
    state: ArtworkPickerState,
    selected: String,
    art: (String) -> String,
    onFocused: (String) -> Unit,
    close: () -> Unit,
    choose: (String) -> Unit,
) {
    val keys = remember(rows) { rows.map { it.first } }
    // Remembered without keys, so the target is computed once when the sheet enters composition;
    // later changes to rows, state.focused or selected do not move it.
    val target = remember {
        PickerRestorePolicy.target(keys, state.focused, selected)
    }
    val requester = remember { FocusRequester() }
    // Holding onFocused this way lets the delayed row effects call the newest callback without
    // being restarted when the caller passes a new lambda.
    val focusCallback by rememberUpdatedState(onFocused)

    // Bring the restore target into view, let two frames lay it out, then focus it.
    LaunchedEffect(target, keys) {
        // indexOf gives -1 when the target is not among the keys, and then nothing is scrolled or
        // focused.
        val index = keys.indexOf(target)
        if (index < 0) return@LaunchedEffect
        // Scrolling only when the row is off screen keeps the list still if the target is already
        // showing.
        val visible = state.scroll.layoutInfo.visibleItemsInfo.any { it.key == target }
        if (!visible) {
            state.scroll.scrollToItem(index)
        }
        withFrameNanos { }
        withFrameNanos { }
        // requestFocus throws when the requester is attached to no node, for example if the target
        // row was not composed, so the failure is swallowed.
        runCatching { requester.requestFocus() }
    }
    AuraDialog(
        close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            Modifier
                .width(520.dp)
                .heightIn(max = 460.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFA071321))
                .border(1.dp, Color.White.copy(.3f), RoundedCornerShape(20.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Txt(title, 23, bold = true)
            // weight with fill = false lets the list shrink to its content, capped at 330 dp, so
            // the title and Cancel button stay inside the 460 dp sheet.
            AuraLazyColumn(
                Modifier
                    .weight(1f, fill = false)
                    .heightIn(max = 330.dp),
                state.scroll,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by their first value so each row's remembered focus state follows
                // it; Compose rejects duplicate keys in a lazy list.
                items(rows, key = { it.first }) { row ->
                    var focused by remember { mutableStateOf(false) }
                    // Report the focused row only once focus has settled and remote motion is idle.
                    LaunchedEffect(focused, row.first) {
                        // The effect restarts whenever focused changes, cancelling a pending
                        // delay: moving across three rows within 250 ms reports only the third.
                        if (!focused) return@LaunchedEffect
                        delay(250L)
                        RemoteMotion.awaitIdle()
                        focusCallback(row.second)
                    }
                    val shape = RoundedCornerShape(12.dp)
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(70.dp)
                            .then(
                                if (row.first == target) {
                                    // Only the restore target row carries the requester that the
                                    // entry effect focuses.
                                    Modifier.focusRequester(requester)
                                } else {
                                    Modifier
                                },
                            )
                            .onFocusChanged {
                                focused = it.isFocused
                                // Unlike the delayed callback, the key is stored at once, so the
                                // next time the sheet is composed the policy sees the latest
                                // focused row.
                                if (it.isFocused) state.focused = row.first
                            }
                            .clip(shape)
                            .border(
                                if (focused) 2.dp else 1.dp,
                                Color.White.copy(alpha = if (focused) 1f else 0.25f),
                                shape,
                            )
                            .auraFocusLight()
                            .clickable { choose(row.first) },
                    ) {
                        CategoryArtwork(art(row.second), Modifier.matchParentSize())
                        Box(
                            Modifier
                                .matchParentSize()
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(
                                            Color.Black.copy(.65f),
                                            Color.Transparent,
                                        ),
                                    ),
                                ),
                        )
                        Txt(
                            row.second,
                            15,
                            bold = true,
                            maxLines = 2,
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .padding(16.dp),
                        )
                    }
                }
            }
            // Cancel uses the same close callback that the dialog gets for dismissal.
            TextButton(close, modifier = Modifier.auraFocusLight().align(Alignment.End)) {
                Txt("Cancel", 14)
            }
        }
    }
}

/**
 * Compact tile for folder choices: the caller's modifier comes first and sets the width, the
 * height is fixed at 40 dp, and one-line text sits centred over artwork dimmed by a 35% black
 * layer.
 */
@Composable
fun ArtworkFolderButton(
    text: String,
    art: String,
    modifier: Modifier = Modifier,
    choose: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier
            .height(40.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = Color.White.copy(alpha = if (focused) 1f else .45f),
                shape = shape,
            )
            .auraFocusLight()
            .clickable(onClick = choose),
    ) {
        CategoryArtwork(art, Modifier.matchParentSize())
        Box(Modifier.matchParentSize().background(Color.Black.copy(.35f)))
        Txt(text, 10, bold = true, maxLines = 1, modifier = Modifier.align(Alignment.Center).padding(6.dp))
    }
}
