/*
 * Looks up an item's content type by index, using the wrapped function on items[index].
 */
package com.sysalin.tv.aura

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
