/*
 * Click handler that builds a new PlayerToolsEpisodeClickAction from its captured values on every
 * invocation and runs it right away, so each click gets its own action instance.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PlayerToolsEpisodeClick(
  private val item: AuraCatalog.Item,
  private val scope: CoroutineScope,
  private val play: Function2<AuraCatalog.Item, List<AuraCatalog.Item>, Unit>,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String>,
  private val repo: AuraRepository,
  private val selectedEpisodes: MutableState<List<AuraCatalog.Item>>
) : Function0<Unit> {
  override fun invoke() = PlayerToolsEpisodeClickAction(item, scope, play, busy, error, repo, selectedEpisodes)()
}
