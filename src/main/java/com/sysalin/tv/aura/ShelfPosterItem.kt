/*
 * Composable item content that draws the poster for the item at a list index, passing library and
 * the open and preview callbacks straight through.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ShelfPosterItem(
    private val items: List<AuraCatalog.Item>,
    private val library: AuraLibrary,
    private val open: (AuraCatalog.Item) -> Unit,
    private val preview: (AuraCatalog.Item) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Poster(item, library, open, preview)
    }
}
