/*
 * Renders one catalog entry of a lazy list as a full-width 88dp button with an optional poster
 * beside the title and a fixed subtitle line. An instance is built from the item list and an open
 * callback, then invoked once per list index. The focus behaviour and the click both go through
 * action objects built from that same callback and item.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

internal class AuraItemContent(
    private val items: List<AuraCatalog.Item>,
    private val open: (AuraCatalog.Item) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The item is looked up by position, so index must be within items or the list access
        // throws.
        val item = items[index]
        // Keying remember on open and item keeps the same focus and click action instances across
        // recompositions, and rebuilds them only when either of those changes.
        val focus = remember(open, item) { ItemFocusAction(open, item) }
        // The 88dp height minus 6dp of padding on each side leaves 76dp for content, which fits
        // the 72dp poster.
        Button(
            onClick = remember(open, item) { ItemOpenAction(open, item) },
            modifier = Modifier.titleOptions(item, focus)
                .auraFocusLight()
                .fillMaxWidth()
                .height(88.dp),
            contentPadding = PaddingValues(6.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = Color.White.copy(0.12f),
                ),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When art is blank the image is skipped entirely and the weighted text column
                // fills the whole row.
                if (item.art.isNotBlank()) {
                    AsyncImage(
                        item.art,
                        item.title,
                        Modifier
                            .width(50.dp)
                            .height(72.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                // weight(1f) gives the text column all the width left after the 50dp poster and
                // the 12dp gap.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Txt(item.title, 14, bold = true, max = 2)
                    Txt("Abrir película o serie", 10, max = 1)
                }
            }
        }
    }
}
