/*
 * Maps a list index to the content type of the label at that index.
 */
package com.sysalin.tv.aura

class SectionItemsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
