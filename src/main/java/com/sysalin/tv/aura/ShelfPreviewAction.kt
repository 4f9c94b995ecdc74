/*
 * Binds one item to preview, so invoking it calls preview(item).
 */
package com.sysalin.tv.aura

internal class ShelfPreviewAction(
    private val preview: (AuraCatalog.Item) -> Unit,
    private val item: AuraCatalog.Item,
) : () -> Unit {
    override fun invoke() {
        preview(item)
    }
}
