/*
 * A single shared instance that ignores its argument, including null.
 */
package com.sysalin.tv.aura

// Default content type: every item maps to null.
object NoItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
