/*
 * Draws one poster card of a horizontal shelf from a list of JSON items. It shows an optional
 * poster, a title button and a rating line. Clicking the button or long-pressing it hands the item
 * to handlers that share the caller's selected-item state. The handlers are remembered per item,
 * so recomposing the same item reuses them.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.json.JSONObject

internal class TmdbHomeShelfItem(
    private val items: List<JSONObject>,
    private val selectedState: MutableState<JSONObject?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items; an out-of-range index
        // throws.
        val item = items[index]
        Column(
            Modifier.width(150.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Swapping the size segment asks for a smaller poster for the 150dp card. URLs without
            // "/w1280/" pass through unchanged.
            val image = FilmPresentation.image(item.optString("poster_path")).replace("/w1280/", "/w342/")
            // A blank URL skips the image, leaving only the button and rating in the column.
            if (image.isNotBlank()) {
                AsyncImage(
                    model = image,
                    contentDescription = null,
                    modifier = Modifier.width(150.dp).height(130.dp),
                    contentScale = ContentScale.Crop,
                )
            }
            // Keyed on the item, so the handlers are rebuilt when a slot shows a different JSON
            // object.
            val select = remember(item) { TmdbHomeShelfSelect(item, selectedState) }
            val longPress = remember(item) { TmdbHomeShelfLongPress(item, selectedState) }
            // Falls back to "name" when the object has no "title" key.
            val title = item.optString("title", item.optString("name"))
            Button(
                onClick = select,
                modifier = Modifier.fillMaxWidth().publicTitleOptions(title, longPress),
                contentPadding = PaddingValues(4.dp),
                content = TmdbHomeShelfButtonContent(item),
            )
            Txt(FilmPresentation.rating(item), 10)
        }
    }
}
