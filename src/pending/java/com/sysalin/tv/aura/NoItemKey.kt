/*
 * Key function that returns null for every element.
 */
package com.sysalin.tv.aura

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(element: Any?): Any? = null
}
