/*
 * Maps a list index, given as a Number, to the key of that item.
 */
package com.sysalin.tv.aura

class SurprisePickerDurationItemsKey(private val key: (Any?) -> Any?, private val items: List<*>) : Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
  fun invoke(index: Int): Any? = key(items[index])
}
