/*
 * Turns an item content-type selector into an index lookup; out-of-range indices throw.
 */
package com.sysalin.tv.aura

class MetadataRowsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
