/*
 * Gives an item's library position divided by d, clamped to 0..1; for example, position 30 with d
 * 120 gives 0.25.
 */
package com.sysalin.tv.aura

import kotlin.ranges.coerceIn

internal class DetailsProgress(
    private val library: AuraLibrary,
    private val e: AuraCatalog.Item,
    private val d: Long
) : () -> Float {
    
    override fun invoke(): Float {
        return (library.position(e).toFloat() / d).coerceIn(0f, 1f)
    }
}
