/*
 * Maps a list index to a content type by applying contentType to that catalog item.
 */
package com.sysalin.tv.aura

private class ShelfItemsContentType(
    private val contentType: (AuraCatalog.Item) -> Any?,
    private val items: List<AuraCatalog.Item>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
