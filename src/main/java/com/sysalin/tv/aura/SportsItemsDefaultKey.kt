/*
 * Key function that returns null for any argument.
 */
package com.sysalin.tv.aura

private object SportsItemsDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
