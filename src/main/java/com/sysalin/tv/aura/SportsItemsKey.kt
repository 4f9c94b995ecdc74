/*
 * Maps a list index to the key of its sports event.
 */
package com.sysalin.tv.aura

private class SportsItemsKey(
    private val key: (SportsEvent) -> Any?,
    private val items: List<SportsEvent>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
