package com.sysalin.tv.aura

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * A display compositor is a device: Robolectric's SurfaceView holder has no Surface. This shadow's
 * holder hands out one, as the compositor does once the view is on screen, so a player drawing
 * into it (PlayerView's default) renders frames.
 */
@Implements(SurfaceView::class)
class StandInSurfaceView : ShadowSurfaceView() {
    private val holder by lazy {
        val surface = Surface(SurfaceTexture(false))
        object : SurfaceHolder by fakeSurfaceHolder {
            override fun getSurface() = surface
            override fun getSurfaceFrame() = Rect(0, 0, 160, 90)
            // The compositor then tells of the surface, as once the view is on screen (under native graphics the
            // surface does not count as valid, so a player waits for this).
            override fun addCallback(callback: SurfaceHolder.Callback) {
                fakeSurfaceHolder.addCallback(callback)
                Handler(Looper.getMainLooper()).post { callback.surfaceCreated(this) }
            }
        }
    }

    @Implementation override fun getHolder(): SurfaceHolder = holder
}
