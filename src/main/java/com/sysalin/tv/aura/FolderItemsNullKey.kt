/*
 * Returns null for any category passed in, ignoring the argument.
 */
package com.sysalin.tv.aura

object FolderItemsNullKey : Function1<AuraCatalog.Category, Nothing?> {
    override fun invoke(item: AuraCatalog.Category): Nothing? = null
}
