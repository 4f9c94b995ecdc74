/*
 * A function that ignores its argument and returns null for every item.
 */
package com.sysalin.tv.aura

object PlayerToolsItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
