/*
 * Renders one episode as a full-width chip that starts a PlayerToolsEpisodeClick when clicked. The
 * click gets the shared coroutine scope, the repository and the play callback, plus the busy,
 * error and selected-episodes states.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

internal class PlayerToolsEpisodeChip(
  private val items: List<AuraCatalog.Item>,
  private val scope: CoroutineScope,
  private val selectedEpisodes: MutableState<List<AuraCatalog.Item>>,
  private val repo: AuraRepository,
  private val play: Function2<AuraCatalog.Item, List<AuraCatalog.Item>, Unit>,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String>
) {
  @Composable
  operator fun invoke(lazyItem: LazyItemScope, index: Int) {
    val item = items[index]
    // Shows the cached edition's title when one exists; otherwise it shows the item's own title.
    val edition = EnglishEditions.cached(item)
    Chip(
      text = edition?.title ?: item.title,
      modifier = Modifier.fillMaxWidth(),
      onClick = remember(item, scope, selectedEpisodes, repo, play) {
        PlayerToolsEpisodeClick(item, scope, play, busy, error, repo, selectedEpisodes)
      }
    )
  }
}
