/*
 * Applies the content-type function to the item at the given list index.
 */
package com.sysalin.tv.aura

private class DayListContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
