/*
 * Divides position by duration and clamps the result to 0..1, so 30 of 120 gives 0.25.
 */
package com.sysalin.tv.aura

internal class ShelfProgressFraction(
    private val position: Long,
    private val duration: Long,
) : () -> Float {
    override fun invoke(): Float = (position.toFloat() / duration).coerceIn(0f, 1f)
}
