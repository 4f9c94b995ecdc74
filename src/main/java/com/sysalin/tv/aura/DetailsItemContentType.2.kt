/*
 * Turns a per-item content-type function into an index lookup over items, the form that lazy lists
 * expect.
 */
package com.sysalin.tv.aura

private class DetailsItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
