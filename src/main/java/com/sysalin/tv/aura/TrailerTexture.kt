/*
 * A TextureView that, in fill mode, scales the video about its centre to fill the view and crop
 * bars; otherwise it shows the frame untransformed.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.graphics.Matrix
import android.view.TextureView

internal class TrailerTexture(context: Context) : TextureView(context) {
    private var aspect = 16f / 9f
    private var bars = 0f
    private var fill = false

    /** Scales the decoded frame without changing source pixels. */
    fun configure(videoAspect: Float, margin: Float, fillPreview: Boolean) {
        aspect = videoAspect
        bars = margin
        fill = fillPreview
        resize()
    }

    private fun resize() {
        // Before layout the size is zero, so the work is deferred to onSizeChanged.
        if (width <= 0 || height <= 0) return
        val matrix = Matrix()
        if (fill) {
            // A negative margin means 0.125 for aspects from 1.7 to 1.9 (16:9 is about 1.78);
            // other negatives become 0.
            val crop = if (bars < 0f && aspect in 1.7f..1.9f) .125f else bars.coerceAtLeast(0f)
            val scale = TrailerCrop.fill(aspect, width.toFloat() / height, crop)
            matrix.setScale(scale[0], scale[1], width / 2f, height / 2f)
        }
        // Outside fill mode the empty Matrix resets any earlier scaling.
        setTransform(matrix)
    }

    override fun onSizeChanged(w: Int, h: Int, previousWidth: Int, previousHeight: Int) {
        super.onSizeChanged(w, h, previousWidth, previousHeight)
        resize()
    }
}
