/*
 * Maps a list index to the key of the label at that index.
 */
package com.sysalin.tv.aura

class SectionItemsKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
