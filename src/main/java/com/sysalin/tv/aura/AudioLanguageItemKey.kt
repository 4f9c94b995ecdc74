package com.sysalin.tv.aura

// Maps an item index to the key of the item at that index.
private class AudioLanguageItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * index must lie within items; otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
