package com.sysalin.tv.aura

internal class ArenaIndexedContentType(
  private val items: List<Any?>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? {
    // This read still throws IndexOutOfBoundsException when the index is out of range.
    items[index]
    // Every item shares the same (null) content type
    return null
  }
}
