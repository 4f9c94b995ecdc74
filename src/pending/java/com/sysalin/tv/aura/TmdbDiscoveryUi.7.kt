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

private fun tmdbExplorerContentItemClickFirst(
    open: (AuraCatalog.Item) -> Unit,
    state: MutableState<Boolean>,
    item: AuraCatalog.Item
) {
    tmdbExplorerContentSetFlag(state, true)
    open(item)
}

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
    val restoredFirstItem = remember { FocusRequester() }
    LaunchedEffect(restoreFocus, restoreId) {
        // Rows with a blank id would also carry the requester, so a blank restoreId never requests
        // focus.
        if (!restoreFocus || restoreId.isBlank()) return@LaunchedEffect
        // Wait two frames so the restored row is laid out before focusing it.
        withFrameNanos { }
        withFrameNanos { }
        // requestFocus throws if the requester is not attached, for example when no row with
        // restoreId is composed. The failure is swallowed.
        runCatching { restoredFirstItem.requestFocus() }
    }
    AuraLazyColumn(
        modifier,
        state,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(
            rows,
            key = { "${it.optString("media_type", "movie")}:${it.optString("id")}" }) { row ->
            var focused by remember { mutableStateOf(false) }
            val mediaType = row.optString("media_type", "movie")
            val title = row.string("title")
            val itemId = row.string("id")
            // Recomputed only when the row or the available list changes. A non-blank imdb_id
            // match is accepted first; otherwise the type and id must both match.
            val match = remember(row, available) {
                available.firstOrNull {
                    (row.string("imdb_id").isNotBlank() && it.imdbId == row.string("imdb_id")) || (it.mediaType == mediaType && it.id == itemId)
                }
            }
            Row(
                Modifier.fillMaxWidth()
                    .then(if (itemId == restoreId) Modifier.focusRequester(restoredFirstItem) else Modifier)
                    .background(Color(0xFF11131A), RoundedCornerShape(10.dp))
                    .focusable(interactionSource = remember { MutableInteractionSource() })
                    .onFocusChanged {
                        focused = it.isFocused
                        // Highlight fires only when focus is gained, not when it is lost.
                        if (focused) highlight(row)
                    }
                    .clickable(onClick = { (linkedItem?.invoke(row) ?: match)?.let(open) })
                    .onKeyEvent {
                        val linkedOpens = linkedItem?.invoke(row) != null
                        // Without a linked item, key-ups other than Enter or DirectionCenter are
                        // passed on untouched, so only key-downs and confirm key-ups reach the
                        // checks below.
                        if (!linkedOpens && it.type == KeyEventType.KeyUp && (it.key != Key.Enter && it.key != Key.DirectionCenter)) return@onKeyEvent false
                        when {
                            // A linked item takes confirm on key-down and consumes it; openLinked
                            // runs instead of the item's own open.
                            linkedOpens && it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.DirectionCenter) -> {
                                openLinked?.invoke(row); true
                            }

                            it.key == Key.Menu -> {
                                inspect(row); true
                            }

                            else -> false
                        }
                    }
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                UxImage(
                    row.string("poster"),
                    title,
                    row.string("fallback").ifBlank { (match ?: mediaType.catalog).fallback },
                    row.string("macro_sprite_video_url"),
                    row.optInt("macro_sprite_index"),
                    Modifier.size(width = 54.dp, height = 76.dp).clip(RoundedCornerShape(6.dp)),
                    contentScale = ContentScale.Crop
                )
                Column(
                    Modifier.padding(horizontal = 9.dp).weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        uxDisplayName(title),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        listOf(
                            if (mediaType == "series") "TV Series" else "Movie",
                            row.optInt("year").takeIf { it > 0 }?.toString().orEmpty(),
                            row.string("original_title")
                        ).filter { it.isNotBlank() }.joinToString(" / "),
                        color = Color(0xFF9CA3AF),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    row.optJSONArray("cast")?.let { people ->
                        Text(
                            brandRuntime("Cast", "Actors") + ": " + (0 until minOf(people.length(), 3)).mapNotNull {
                                people.optJSONObject(
                                    it
                                )?.string("name")
                            }.joinToString(", "),
                            color = Color(0xFF9CA3AF),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
