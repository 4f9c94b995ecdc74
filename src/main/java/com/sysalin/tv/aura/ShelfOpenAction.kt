package com.sysalin.tv.aura

/**
 * Binds one item so the open callback becomes a no-argument action.
 */
internal class ShelfOpenAction(
    private val open: (AuraCatalog.Item) -> Unit,
    private val item: AuraCatalog.Item,
) : () -> Unit {
    override fun invoke() {
        open(item)
    }
}

/** AuraItemContent's click and "Ver detalles" targets: the same binding of one item to open. */
internal typealias ItemOpenAction = ShelfOpenAction
internal typealias ItemFocusAction = ShelfOpenAction
