/*
 * Pairs a catalog item with the OpeningSelectPolicy that goes with it.
 */
package com.sysalin.tv.aura

data class TitleMenuRequest(
    val item: AuraCatalog.Item,
    val opening: OpeningSelectPolicy
)
