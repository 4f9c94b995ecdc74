package com.sysalin.tv.aura

/**
 * Index-to-key function with the same shape as IndexedItemKey, yielding no key.
 */
internal class NullIndexedItemKey(private val items: List<*>) : (Int) -> Any? {
    // The item is still looked up so an out-of-range index fails; the result is always null.
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
