/*
 * A single shared instance that returns null for every argument.
 */
package com.sysalin.tv.aura

// Default content type: every shelf item maps to null.
object NoShelfItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
