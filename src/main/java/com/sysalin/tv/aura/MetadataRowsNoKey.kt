package com.sysalin.tv.aura

// Default key selector for the rows list: no explicit key.
object MetadataRowsNoKey : (Any?) -> Nothing? {
    /**
     * Always null, so no item receives an item-specific key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
