/*
 * Binds one item to open as a no-argument action to invoke later.
 */
package com.sysalin.tv.aura

internal class ShelfOpenActionB(
    private val open: (AuraCatalog.Item) -> Unit,
    private val item: AuraCatalog.Item,
) : () -> Unit {
    override fun invoke() {
        open(item)
    }
}
