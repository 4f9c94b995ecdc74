/*
 * Maps a list index, given as a Number, to the content type of that item.
 */
package com.sysalin.tv.aura

class SurprisePickerDurationItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
  fun invoke(index: Int): Any? = contentType(items[index])
}
