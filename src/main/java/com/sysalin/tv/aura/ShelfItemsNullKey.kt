/*
 * A key function that returns null for every item it receives.
 */
package com.sysalin.tv.aura

internal object ShelfItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
