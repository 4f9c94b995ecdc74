/*
 * Maps a list index to a content type by applying contentType to that sports event.
 */
package com.sysalin.tv.aura

private class SportsItemsContentType(
    private val contentType: (SportsEvent) -> Any?,
    private val items: List<SportsEvent>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
