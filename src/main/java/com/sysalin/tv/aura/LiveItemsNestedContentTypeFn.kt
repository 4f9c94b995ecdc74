/*
 * Adapts a per-item content-type function to an index by reading items[i] before calling it.
 */
package com.sysalin.tv.aura

private class LiveItemsNestedContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
