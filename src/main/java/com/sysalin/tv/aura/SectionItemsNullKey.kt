/*
 * A key function that returns null for every label, whatever its text.
 */
package com.sysalin.tv.aura

object SectionItemsNullKey : Function1<String, Nothing?> {
    override fun invoke(item: String): Nothing? = null
}
