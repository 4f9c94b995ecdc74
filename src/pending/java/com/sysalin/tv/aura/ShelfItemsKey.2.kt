/*
 * Maps a list index to the key of its catalog item.
 */
package com.sysalin.tv.aura

private class ShelfItemsKey(
    private val key: (AuraCatalog.Item) -> Any?,
    private val items: List<AuraCatalog.Item>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
