/*
 * Turns an item key function into an index key: each index maps to key(items[index]).
 */
package com.sysalin.tv.aura

class AuraDetailsItemKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
