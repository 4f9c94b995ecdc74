/*
 * Like PublicMovieDetailsOpenItem, each invocation passes the captured item to open.
 */
package com.sysalin.tv.aura

internal class PublicMovieDetailsOpenItemButton(
    private val open: (AuraCatalog.Item) -> Unit,
    private val item: AuraCatalog.Item,
) : () -> Unit {
    override fun invoke() {
        open(item)
        }
}
