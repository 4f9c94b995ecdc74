/*
 * Turns an item-key function into an index-based one; an index out of range throws.
 */
package com.sysalin.tv.aura

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
