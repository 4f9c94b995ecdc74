/*
 * Maps a list index to the key computed from the untyped element there.
 */
package com.sysalin.tv.aura

class FolderItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
