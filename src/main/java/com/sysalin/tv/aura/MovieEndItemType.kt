package com.sysalin.tv.aura

// All items share the same (null) content type.
class MovieEndItemType(private val items: List<AuraCatalog.Item>) : (Int) -> Any? {
    /**
     * Indexing still throws for an out-of-range i before yielding null.
     */
    override fun invoke(i: Int) = items[i].let { null }
}
