package com.sysalin.tv.aura

/**
 * Applies the key function to the item at the given list index.
 */
private class ProfileListKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
