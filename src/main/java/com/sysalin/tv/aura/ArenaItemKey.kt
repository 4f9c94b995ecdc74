/*
 * Turns a two-argument key function into an index-based key lookup.
 */
package com.sysalin.tv.aura

internal class ArenaItemKey(
  private val key: (Int, Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(index, items[index])
}
