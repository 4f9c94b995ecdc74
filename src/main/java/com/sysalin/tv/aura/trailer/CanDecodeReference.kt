/*
 * Adapts VideoDecoderSupport.canDecode into a four-argument function value, passing its arguments
 * through unchanged and in order.
 */
package com.sysalin.tv.aura.trailer

internal class CanDecodeReference(private val receiver: VideoDecoderSupport) :
    (String, Int, Int, Int) -> Boolean {
    override fun invoke(
        p1: String,
        p2: Int,
        p3: Int,
        p4: Int,
    ): Boolean = receiver.canDecode(p1, p2, p3, p4)
}
