/*
 * Maps a list position to whatever content type the given function assigns to the item there.
 */
package com.sysalin.tv.aura

internal class PlayerToolsContentTypeIndex(
  private val contentType: Function1<AuraCatalog.Item, Any?>,
  private val items: List<AuraCatalog.Item>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
