/*
 * Maps a list index to its item's key; out-of-range indices throw.
 */
package com.sysalin.tv.aura

class MetadataRowsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = key(items[it])
}
