/*
 * Copies the PlayerView's current video frame into a bitmap no larger than 960x540. It passes the
 * bitmap, or null on any failure, to the callback.
 */
package com.sysalin.tv.aura

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import androidx.media3.ui.PlayerView

fun captureVideoFrame(view: PlayerView, done: (Bitmap?) -> Unit) {
    val video = view.videoSurfaceView
    val sourceWidth = video?.width ?: 0
    val sourceHeight = video?.height ?: 0
    if (sourceWidth <= 0 || sourceHeight <= 0) return done(null)
    // Downscale to at most 960x540 while keeping the source aspect.
    val scale = minOf(960f / sourceWidth, 540f / sourceHeight, 1f)
    val width = (sourceWidth * scale).toInt().coerceAtLeast(1)
    val height = (sourceHeight * scale).toInt().coerceAtLeast(1)
    try {
        // A TextureView copies at once. A SurfaceView with a valid surface copies asynchronously,
        // so done may run later on the main thread.
        if (video is TextureView) done(video.getBitmap(width, height))
        else if (video is SurfaceView && video.holder.surface.isValid) {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            try {
                PixelCopy.request(video, bitmap, { result ->
                    if (result == PixelCopy.SUCCESS) done(bitmap)
                    else { bitmap.recycle(); done(null) }
                }, Handler(Looper.getMainLooper()))
            } catch (_: Exception) {
                // The bitmap that failed to fill is freed before null is reported.
                bitmap.recycle()
                done(null)
            }
        }
        else done(null)
    } catch (_: Exception) {
        done(null)
    }
}
