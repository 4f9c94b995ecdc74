/*
 * Callback that opens its captured catalog item through open whenever it is invoked.
 */
package com.sysalin.tv.aura

internal class PublicMovieDetailsOpenItem(
    private val open: (AuraCatalog.Item) -> Unit,
    private val item: AuraCatalog.Item,
) : () -> Unit {
    override fun invoke() {
                    open(item)
                }
}
