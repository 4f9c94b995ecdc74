/*
 * Builds a lazy-list key by passing an index and the item at that index to key.
 */
package com.sysalin.tv.aura

@Suppress("UNCHECKED_CAST")
private class DetailsItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
