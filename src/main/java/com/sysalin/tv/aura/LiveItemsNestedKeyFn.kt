/*
 * Wraps a per-item key function so it can be called with an index into items.
 */
package com.sysalin.tv.aura

private class LiveItemsNestedKeyFn(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
