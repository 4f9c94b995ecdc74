/*
 * Click handler that starts playback of one item and passes the whole entry list along with it.
 */
package com.sysalin.tv.aura

internal class PlayerToolsEpisodePlay(
  private val play: Function2<AuraCatalog.Item, List<AuraCatalog.Item>, Unit>,
  private val item: AuraCatalog.Item,
  private val entries: List<AuraCatalog.Item>
) : Function0<Unit> {
  override fun invoke() {
    play(item, entries)
  }
}
