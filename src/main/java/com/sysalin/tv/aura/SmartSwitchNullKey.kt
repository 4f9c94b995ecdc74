/*
 * Key function that returns null for every item, whatever is passed.
 */
package com.sysalin.tv.aura

object SmartSwitchNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
