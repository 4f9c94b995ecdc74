/*
 * A frame callback that ignores its frame time and does nothing.
 */
package com.sysalin.tv.aura

private object LiveNoOpFrameAction : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) = Unit
}
