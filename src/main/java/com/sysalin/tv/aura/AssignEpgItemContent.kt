/*
 * Renders row i of the lazy channel list as a full-width chip showing the label and id. The chip
 * is marked selected when that id is the item's current external assignment. Clicking it passes
 * the id and the close callback to assignEpgChoose.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class AssignEpgItemContent(
    private val items: List<Pair<String, String>>,
    private val repo: AuraRepository,
    private val item: AuraCatalog.Item,
    private val close: () -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        // i must be a valid index into items.
        val (id, label) = items.get(i)
        Chip(
            text = "$label · $id",
            selected = repo.external.assignment(item) == id,
            modifier = Modifier.fillMaxWidth(),
            onClick = { assignEpgChoose(repo, item, close, id) }
        )
    }
}
