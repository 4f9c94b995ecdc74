/*
 * Maps a list index to the content type its callback gives that item.
 */
package com.sysalin.tv.aura

private class CountryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
