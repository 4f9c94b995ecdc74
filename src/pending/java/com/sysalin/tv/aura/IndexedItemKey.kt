/*
 * Maps an index to a key by applying key to the item at that index.
 */
package com.sysalin.tv.aura

internal class IndexedItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
