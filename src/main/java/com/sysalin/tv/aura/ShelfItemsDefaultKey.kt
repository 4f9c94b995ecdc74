/*
 * Key function that returns null for every item.
 */
package com.sysalin.tv.aura

private object ShelfItemsDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
