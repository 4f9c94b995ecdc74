/*
 * Click callback that opens one fixed channel through the given function.
 */
package com.sysalin.tv.aura

internal class GuideGridChannelClick(
    private val open: (AuraCatalog.Item) -> Unit,
    private val channel: AuraCatalog.Item,
) : () -> Unit {
    override fun invoke() = open(channel)
}
