/*
 * Maps a list index to the key of the category at that index.
 */
package com.sysalin.tv.aura

class CategoryItemsKey(
    private val key: (AuraCatalog.Category) -> Any,
    private val items: List<AuraCatalog.Category>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
