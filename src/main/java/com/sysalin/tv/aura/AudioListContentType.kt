/*
 * Maps a list index to the content type of the item at that index.
 */
package com.sysalin.tv.aura

private class AudioListContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
