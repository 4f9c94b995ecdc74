/*
 * A shared function object that ignores its argument and always returns null.
 */
package com.sysalin.tv.aura

private object LiveItemsNestedNullKey : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
