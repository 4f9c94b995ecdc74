/*
 * Looks up a shelf item's key by index, using the wrapped function on items[index].
 */
package com.sysalin.tv.aura

class ShelfItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
