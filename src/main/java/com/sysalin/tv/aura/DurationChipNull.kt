package com.sysalin.tv.aura

// Default content type: no type for any item.
object DurationChipNull : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(index: Any?): Any? = null
}
