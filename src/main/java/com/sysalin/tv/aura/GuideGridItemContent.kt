/*
 * Draws one guide-grid row by index and marks it when its id matches the engine's current item.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class GuideGridItemContent(
    private val items: List<AuraCatalog.Item>,
    private val repo: AuraRepository,
    private val engine: AuraEngine,
    private val open: (AuraCatalog.Item) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keying remember on open and item keeps the same click object across recompositions until
        // either one changes.
        val onClick = remember(open, item) { GuideGridChannelClick(open, item) }
        GuideLine(repo, item, engine.current?.id == item.id, onClick)
    }
}
