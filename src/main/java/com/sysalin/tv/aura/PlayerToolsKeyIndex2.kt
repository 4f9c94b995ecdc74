/*
 * Looks up the item at an index and returns the key the supplied function derives from it.
 */
package com.sysalin.tv.aura

internal class PlayerToolsKeyIndex2(
  private val key: Function1<AuraCatalog.Item, Any>,
  private val items: List<AuraCatalog.Item>
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
