/*
 * Renders one episode row with two chips. The wide chip plays the episode with the whole entry
 * list, and the narrow chip toggles the episode's watched flag in the library.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PlayerToolsEpisodeRow(
  private val items: List<AuraCatalog.Item>,
  private val library: AuraLibrary,
  private val next: AuraCatalog.Item?,
  private val engine: AuraEngine,
  private val play: Function2<AuraCatalog.Item, List<AuraCatalog.Item>, Unit>,
  private val entries: List<AuraCatalog.Item>
) {
  @Composable
  operator fun invoke(lazyItem: LazyItemScope, index: Int) {
    val item = items[index]
    Row(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.Top
    ) {
      val watched = library.watched(item)
      Chip(
        text = (if (watched) "✓ " else if (item.id == next?.id) "Sigue · " else "") + item.title,
        selected = item.id == engine.current?.id,
        modifier = Modifier.weight(1f),
        onClick = remember(play, item, entries) { PlayerToolsEpisodePlay(play, item, entries) }
      )
      // The label names the state a click will set, so a watched item shows "No visto".
      Chip(
        text = if (library.watched(item)) "No visto" else "Visto",
        onClick = remember(library, item) { PlayerToolsWatchToggle(library, item) }
      )
    }
  }
}
