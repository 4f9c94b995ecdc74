/*
 * Maps a list index to the key its callback gives that item.
 */
package com.sysalin.tv.aura

private class CountryItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
