/*
 * Key function that ignores its argument and returns null for every input.
 */
package com.sysalin.tv.aura

object AuraDetailsNullKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
