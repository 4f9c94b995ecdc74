/*
 * Renders one row of a TMDB discovery list inside a lazy list: a poster thumbnail, a focusable
 * title button and a line with rating, year and a marker for results matched to a catalog item.
 * Each row resolves its JSON result to a catalog item, and that match decides whether a click
 * opens the item or passes the raw result to inspect. The row whose key equals restoreId binds
 * resultRequester so focus can be moved back to it, and focusing any row calls highlight with its
 * result.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.json.JSONObject

class TmdbDiscoveryUiMetadataRowsItem(
    private val items: List<JSONObject>,
    private val linkedItem: ((JSONObject) -> AuraCatalog.Item?)?,
    private val available: List<AuraCatalog.Item>,
    private val openLinked: ((JSONObject) -> Unit)?,
    private val open: (AuraCatalog.Item) -> Unit,
    private val inspect: (JSONObject) -> Unit,
    private val restoreId: String,
    private val resultRequester: FocusRequester,
    private val highlight: (JSONObject) -> Unit
) {
    // Matches by provider id and type first, then falls back to a verified TMDB id match.
    private fun findItem(result: JSONObject): AuraCatalog.Item? = available.firstOrNull {
        // A direct match needs both the stored "_provider_id" and the type that
        // TmdbCatalogIndex.type returns for the result with "movie" passed in.
        it.id == result.optString("_provider_id") && it.type == TmdbCatalogIndex.type(result, "movie")
    } ?: available.firstOrNull {
        // Items with a blank tmdbId use the id from EnglishEditions.cached, or an empty string
        // when that returns null; the first item that TmdbCatalogIndex.verified accepts wins.
        TmdbCatalogIndex.verified(result, it, it.tmdbId.ifBlank { EnglishEditions.cached(it)?.id ?: "" }, "movie")
    }

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val result = items[index]
        // findItem runs only when linkedItem is null or returns null for this result.
        val linked = linkedItem?.invoke(result) ?: findItem(result)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            val raw = FilmPresentation.image(result.optString("poster_path"))
            // Rows show a small thumbnail, so request the smaller poster size.
            val poster = raw.replace("/w1280/", "/w185/")
            // When the image path comes back blank, the row shows no thumbnail and the text column
            // starts at the left edge.
            if (poster.isNotBlank()) AsyncImage(poster, null, Modifier.width(70.dp).height(100.dp), contentScale = ContentScale.Crop)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                // Kept per row; it drives the white border drawn around the title button.
                val focused = remember { mutableStateOf(false) }
                val buttonModifier = if (linked != null) {
                    val openLinkedItem = remember(openLinked, result, open, linked) {
                        { openLinked?.invoke(result) ?: open(linked) }
                    }
                    Modifier.titleOptions(linked, openLinkedItem)
                } else {
                    // The label uses "title" and falls back to "name" when the result has no
                    // "title" key.
                    Modifier.publicTitleOptions(result.optString("title", result.optString("name"))) { inspect(result) }
                }.auraFocusLight().fillMaxWidth().let {
                    // The key is media_type, defaulting to "movie", plus ":" plus id, so
                    // "movie:550" matches only the result with id 550 and no media_type or
                    // media_type "movie".
                    if (result.optString("media_type", "movie") + ":" + result.optString("id") == restoreId) it.focusRequester(
                        resultRequester
                    ) else it
                }.onFocusChanged(remember(highlight, result) {
                    { focusState: FocusState ->
                        focused.value = focusState.isFocused
                        // highlight fires only when focus is gained, not when it is lost.
                        if (focusState.isFocused) highlight(result)
                    }
                })
                    .border(1.dp, if (focused.value) Color.White else Color.Transparent, RoundedCornerShape(8.dp))
                // Zero elevation and a transparent container leave only the title and the focus
                // border visible.
                val flatElevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 0.dp,
                    pressedElevation = 0.dp,
                    focusedElevation = 0.dp,
                    hoveredElevation = 0.dp,
                    disabledElevation = 0.dp
                )
                val transparentColors = ButtonDefaults.buttonColors(containerColor = Color.Transparent)
                // Uses the same branch as the modifier action: linked results open through
                // openLinked or open, and all others go to inspect.
                val onButtonClick = remember(openLinked, result, linked, open, inspect) {
                    {
                        if (linked != null) openLinked?.invoke(result) ?: open(linked) else inspect(result)
                    }
                }
                Button(
                    onClick = onButtonClick,
                    modifier = buttonModifier,
                    colors = transparentColors,
                    elevation = flatElevation
                ) {
                    Txt(result.optString("title", result.optString("name")), 14, bold = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TmdbBadge(true)
                    // Keeps the text before the first " · "; a rating string with no separator is
                    // shown whole.
                    Txt(FilmPresentation.rating(result).substringBefore(" · "), 11, bold = true)
                    // For example, "2019-05-30" gives "2019"; first_air_date is used only when
                    // there is no "release_date" key.
                    Txt(result.optString("release_date", result.optString("first_air_date")).take(4), 10)
                    if (linked != null) Txt("En tu lista", 10)
                }
            }
        }
    }
}
