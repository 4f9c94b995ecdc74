/*
 * Renders one shelf entry: live items as a browser tile with separate preview and open actions,
 * other items as a catalog tile with title options. Below the tile it shows a thin progress bar
 * when the library has both a position and a duration, or otherwise a resume label.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun HomeCatalogShelfItem(
    items: List<AuraCatalog.Item>,
    index: Int,
    width: Dp,
    library: AuraLibrary,
    preview: (AuraCatalog.Item) -> Unit,
    open: (AuraCatalog.Item) -> Unit,
    repo: AuraRepository
) {
    val item = items[index]
    Column(Modifier.width(width), Arrangement.Top, Alignment.Start) {
        if (item.type == "live") {
            // The lambdas are remembered per item and callback so recomposition reuses the same
            // instances.
            val previewAction = remember(preview, item) { { preview(item) } }
            val openAction = remember(open, item) { { open(item) } }
            BrowserTile(item, library, 147.dp, previewAction, openAction)
        } else {
            val detailAction = remember(open, item) { { open(item) } }
            val modifier = Modifier.titleOptions(item, detailAction)
            val detailLaunch = remember(open, item) { { open(item) } }
            val previewAction = remember(preview, item) { { preview(item) } }
            CatalogTile(repo, item, null, modifier, detailLaunch, previewAction)
        }
        val position = library.position(item)
        val duration = library.duration(item)
        if (position > 0L && duration > 0L) {
            // The remembered lambda yields the watched fraction, e.g. position 30000 and duration
            // 120000 give 0.25.
            val progress = remember(position, duration) { { position.toFloat() / duration } }
            LinearProgressIndicator(
                progress,
                Modifier.fillMaxWidth().height(3.dp)
            )
        } else if (position > 10000L) {
            Txt("Reanudar · ${position / 60000L} min", 10, Muted)
        }
    }
}
