/*
 * Draws one row of an actor list inside a lazy list. invoke looks up the actor by index and shows
 * a cropped circular photo, or the name's initials, followed by the name, with a white outline
 * while the row has focus. A remembered per-row flag, updated by DetailsFocusListener, tracks that
 * focus. A click runs a DetailsActorSelect built from the actor and the shared actorChoice state.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

internal class DetailsItemContent(
    private val items: List<FilmPresentation.Actor>,
    private val actorChoice: MutableState<FilmPresentation.Actor?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or this throws.
        val actor = items[index]
        // Remembered per row, so the focus flag survives recomposition of this item.
        val focus = remember { mutableStateOf(false) }
        Row(Modifier
            .fillMaxWidth()
            .border(2.dp, if (focus.value) Color.White else Color.Transparent, RoundedCornerShape(8.dp))
            .onFocusChanged(remember { DetailsFocusListener(focus) })
            .clickable(onClick = remember(actor) { DetailsActorSelect(actor, actorChoice) })
            .padding(6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A blank or whitespace-only image URL falls back to the initials.
            if (actor.image.isNotBlank()) AsyncImage(actor.image, null, Modifier.size(50.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            else Txt(FilmPresentation.initials(actor.name), 16)
            Txt(actor.name, 14, max = 1)
        }
    }
}
