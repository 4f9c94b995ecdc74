/*
 * Looks up a shelf item's content type by index, as items[index] passed to contentType.
 */
package com.sysalin.tv.aura

class ShelfItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
