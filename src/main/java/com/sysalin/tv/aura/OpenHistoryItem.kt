/*
 * Binds an open callback to one catalog item as a no-argument action.
 */
package com.sysalin.tv.aura

internal class OpenHistoryItem(
    private val open: (AuraCatalog.Item) -> Unit,
    private val item: AuraCatalog.Item,
) : () -> Unit {
    override fun invoke() {
        open(item)
    }
}
