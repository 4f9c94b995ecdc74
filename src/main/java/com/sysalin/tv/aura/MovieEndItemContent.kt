/*
 * Draws one fixed-size movie card at position i, with cropped artwork and a title strip across its
 * lower edge. Focus changes go through MovieEndFocusListener, which updates the card's own focused
 * flag and the shared selection. That flag then switches the border between a thick highlight and
 * a thin gray line. A click runs MovieEndOpenAction, which passes the item to open.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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

@Composable
fun LazyItemScope.MovieEndItemContent(
    i: Int,
    items: List<AuraCatalog.Item>,
    first: FocusRequester,
    open: (AuraCatalog.Item) -> Unit,
    selected: MutableState<AuraCatalog.Item>
) {
    // Reads the list by index directly, so i must lie within items or this throws.
    val item = items[i]
    // Each card has its own flag, kept across recompositions; it starts false and only the focus
    // listener sets it.
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(9.dp)
    // Keyed on item, so a new item at this slot gets a new listener instead of reporting the old
    // movie.
    val onFocus = remember(item) { MovieEndFocusListener(item, focused, selected) }
    // This is recreated when the callback or the item changes, so a click passes the current pair.
    val onOpen = remember(open, item) { MovieEndOpenAction(open, item) }
    Box(
        modifier = Modifier
            .width(148.dp)
            .height(80.dp)
            // Only the first card takes the initial focus.
            .then(if (i == 0) Modifier.focusRequester(first) else Modifier)
            .onFocusChanged(onFocus)
            .clip(shape)
            .background(Color.DarkGray)
            .border(if (focused.value) 3.dp else 1.dp, if (focused.value) highlight else Color.Gray, shape)
            .clickable(onClick = onOpen),
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = item.art,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Txt(
            text = item.title,
            size = 12,
            bold = true,
            maxLines = 2,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.72f))
                .padding(6.dp)
        )
    }
}
