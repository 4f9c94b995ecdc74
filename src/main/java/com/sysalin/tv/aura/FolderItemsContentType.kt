/*
 * Maps a list index to the content type of the untyped element there.
 */
package com.sysalin.tv.aura

class FolderItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
