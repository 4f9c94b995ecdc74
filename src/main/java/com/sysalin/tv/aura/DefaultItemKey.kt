/*
 * A key function that ignores its argument and always returns null.
 */
package com.sysalin.tv.aura

internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
