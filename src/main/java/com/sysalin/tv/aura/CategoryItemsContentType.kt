/*
 * Maps a list index to the content type of the category at that index.
 */
package com.sysalin.tv.aura

class CategoryItemsContentType(
    private val contentType: (AuraCatalog.Category) -> Any?,
    private val items: List<AuraCatalog.Category>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
