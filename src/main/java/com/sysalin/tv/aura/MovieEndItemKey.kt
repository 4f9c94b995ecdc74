/*
 * Turns an (index, item) key function into an index-only lookup over items.
 */
package com.sysalin.tv.aura

class MovieEndItemKey(private val key: (Int, AuraCatalog.Item) -> Any?, private val items: List<AuraCatalog.Item>) : (Int) -> Any? {
    override fun invoke(i: Int) = key(i, items[i])
}
