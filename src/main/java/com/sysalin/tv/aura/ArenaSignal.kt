/*
 * Holds a catalog channel with its source and the data used to group and match it.
 */
package com.sysalin.tv.aura

internal data class ArenaSignal(
  public val source: ArenaSource,
  public val channel: AuraCatalog.Item,
  public val listed: Boolean,
  public val country: String = "",
  public val folder: String = "",
  public val folderRank: Int = 3,
  public val teamMatch: Boolean = false,
  public val matchKind: EventSearch.Kind? = null,
) {
  /**
   * Source identity is part of the key, so the same channel from two sources gives distinct keys.
   */
  public val key: String
    get() = "${source.identity}:${channel.id}"
}
