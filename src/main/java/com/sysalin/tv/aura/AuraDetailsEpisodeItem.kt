package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.json.JSONObject

// Row content for one episode in the details screen: thumbnail with label and progress, then title, duration and plot.
class AuraDetailsEpisodeItem(private val items: List<AuraCatalog.Item>, private val info: Map<String, JSONObject>, private val epTarget: AuraCatalog.Item?, private val episodeFocus: FocusRequester, private val selected: MutableState<AuraCatalog.Item?>, private val play: (AuraCatalog.Item, List<AuraCatalog.Item>, Boolean) -> Unit, private val sequence: List<AuraCatalog.Item>, private val background: String, private val chosen: String, private val library: AuraLibrary) {

    /**
     * Renders the row at index from items, using the info entry stored under that item's id.
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // A missing entry leaves obj and infoJson null. The row then shows the show
        // background, a 1-based index as the episode number, no duration line and an empty
        // plot.
        val obj = info[item.id]
        val infoJson = obj?.optJSONObject("info")
        // Focus flag starts false and survives recomposition, so the border follows focus
        // without a restart.
        val focused = remember { mutableStateOf(false) }
        val shape = RoundedCornerShape(9.dp)
        // Only the row matching epTarget gets episodeFocus attached, so requesting that focus
        // lands on this episode. Every other row has no requester.
        val target = if (item.id == epTarget?.id) Modifier.focusRequester(episodeFocus) else Modifier
        // The click lambda is rebuilt when selected, item, play or sequence changes, so a
        // click never uses stale values. selected is updated before play runs, so the selection
        // is already set when playback starts. The false argument is passed every time from this row.
        val click = remember(selected, item, play, sequence) { { selected.value = item; play(item, sequence, false) } }
        // The clip comes before border, background and clickable, so all of them follow the
        // 9dp rounded shape. Focused episodes get a white border; the background is black at
        // 48% alpha behind the whole row. Padding comes after clickable, so the 7dp inset stays
        // inside both the tap area and the border.
        Row(
            target.fillMaxWidth().clip(shape)
                .onFocusChanged { focused.value = it.isFocused }
                .border(if (focused.value) 2.dp else 0.dp, if (focused.value) Color.White else Color.Transparent, shape)
                .background(Color.Black.copy(0.48f))
                .clickable(onClick = click)
                .padding(7.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A 128dp width at 16:9 gives a 72dp tall thumbnail.
            Box(Modifier.width(128.dp).aspectRatio(1.7777778f)) {
                // Episode still, falling back to the show background
                val image = infoJson?.clean("movie_image")?.takeUnless { it.isBlank() } ?: background
                AsyncImage(image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // optString gives an empty string for a missing key, which counts as blank. For
                // example, index 0 becomes "1".
                val episodeNumber = obj?.optString("episode_num")?.takeUnless { it.isBlank() } ?: (index + 1).toString()
                // For example, chosen "2" and episode_num "5" give "T2 · E5". The season comes from
                // chosen, not from the item. The label sits at the bottom-left over a black strip at 72% alpha.
                Txt("T$chosen · E$episodeNumber", 11, bold = true, modifier = Modifier.align(Alignment.BottomStart).background(Color.Black.copy(0.72f)).padding(3.dp))
                val duration = library.duration(item)
                // The progress bar appears only for a positive duration. That also keeps the division
                // below from using zero.
                if (duration > 0L) {
                    // The position is read each time the indicator asks for progress, so it can
                    // move without recomposing. For example, 1800 of 3600 gives 0.5.
                    val progress = remember(library, item, duration) { { library.position(item).toFloat() / duration.toFloat() } }
                    LinearProgressIndicator(progress, Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(2.dp), color = AuraYellow)
                }
            }
            Column {
                // Shows the part of the title after the first " · ". A title without that separator is
                // shown whole.
                Txt(item.title.substringAfter(" · "), 15, bold = true, maxLines = 2)
                // The duration line is left out when the info, the key or the text is missing, or the
                // text is blank.
                infoJson?.clean("duration")?.takeUnless { it.isBlank() }?.let { Txt(it, 10, Muted) }
                // A missing info object gives an empty plot, so the text element is always present.
                Txt(infoJson?.clean("plot") ?: "", 11, maxLines = 3)
            }
        }
    }
}
