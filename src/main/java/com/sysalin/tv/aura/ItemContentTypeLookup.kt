/*
 * Turns a per-item content-type function into a lookup by index over a fixed item list.
 */
package com.sysalin.tv.aura

internal class ItemContentTypeLookup(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
