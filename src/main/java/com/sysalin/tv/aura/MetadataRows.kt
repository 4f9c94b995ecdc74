/*
 * Shows TMDB result rows in a lazy column and can put focus back on one of them once it is laid
 * out. MetadataRows keys each row by media_type:id and builds each row body through
 * TmdbDiscoveryUiMetadataRowsItem. Each row body gets the row list, the callbacks, restoreId and
 * one shared FocusRequester. A launched effect waits two frames and then requests focus on that
 * requester. The two private click helpers set a flag through tmdbExplorerContentSetFlag before
 * calling open.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Sets the flag to true before calling open, so anything open triggers already sees the flag set.
 */
private fun tmdbExplorerContentItemClickFirst(
    open: (AuraCatalog.Item) -> Unit,
    state: MutableState<Boolean>,
    item: AuraCatalog.Item
) {
    tmdbExplorerContentSetFlag(state, true)
    open(item)
}

/**
 * Same steps, in the same order, as tmdbExplorerContentItemClickFirst.
 */
private fun tmdbExplorerContentItemClickSecond(
    open: (AuraCatalog.Item) -> Unit,
    state: MutableState<Boolean>,
    item: AuraCatalog.Item
) {
    tmdbExplorerContentSetFlag(state, true)
    open(item)
}

@Composable
fun MetadataRows(
    repo: AuraRepository,
    rows: List<JSONObject>,
    available: List<AuraCatalog.Item>,
    modifier: Modifier,
    open: (AuraCatalog.Item) -> Unit,
    state: LazyListState = rememberLazyListState(),
    restoreId: String = "",
    restoreFocus: Boolean = false,
    highlight: (JSONObject) -> Unit = {},
    linkedItem: ((JSONObject) -> AuraCatalog.Item?)? = null,
    openLinked: ((JSONObject) -> Unit)? = null,
    inspect: (JSONObject) -> Unit
) {
    // Remembered once, so the same requester survives recomposition and can be handed to whichever
    // row is composed for restoreId.
    val restoreRequester = remember { FocusRequester() }
    // The effect restarts whenever restoreFocus or restoreId changes, so selecting another row or
    // switching restoreFocus back on repeats the focus request.
    LaunchedEffect(restoreFocus, restoreId) {
        // Rows with a blank id would also carry the requester, so a blank restoreId never requests
        // focus.
        if (!restoreFocus || restoreId.isBlank()) return@LaunchedEffect
        // Wait two frames so the restored row is laid out before focusing it.
        withFrameNanos { }
        withFrameNanos { }
        // requestFocus throws if the requester is not attached, for example when no row with
        // restoreId is composed. The failure is swallowed.
        runCatching { restoreRequester.requestFocus() }
    }
    AuraLazyColumn(
        modifier,
        state,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keys are media_type:id, with movie used when media_type is missing. For example, a row
        // with only id 550 gives "movie:550". Keeping this shape lets a restoreId built the same
        // way name a row.
        items(rows.size, key = { "${rows[it].optString("media_type", "movie")}:${rows[it].optString("id")}" }) {
            // The helper returns a row body, which is invoked right away with the item scope and
            // index.
            TmdbDiscoveryUiMetadataRowsItem(rows, linkedItem, available, openLinked, open, inspect, restoreId, restoreRequester, highlight)(this, it)
        }
    }
}
