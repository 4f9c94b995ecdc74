/*
 * Returns null as the content type for every index; reading items first throws for an index out of
 * range.
 */
package com.sysalin.tv.aura

private class DetailsItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
