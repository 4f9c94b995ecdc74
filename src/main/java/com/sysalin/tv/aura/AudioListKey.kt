/*
 * Maps a list index to the key computed from the item at that index.
 */
package com.sysalin.tv.aura

private class AudioListKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
