/*
 * Applies the key function to the item at the given list index.
 */
package com.sysalin.tv.aura

private class DayListKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
