/*
 * Maps a list index to its item's key using the given function.
 */
package com.sysalin.tv.aura

internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) :
  (Int) -> Any? {
  override fun invoke(p1: Int): Any? = key.invoke(items[p1])
}
