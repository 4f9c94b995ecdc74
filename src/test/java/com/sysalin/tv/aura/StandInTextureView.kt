package com.sysalin.tv.aura

import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * A display compositor is a device: Robolectric's windows are not hardware accelerated, so a
 * TextureView never gets its SurfaceTexture. This shadow hands one to each TextureView when it is
 * attached, as the compositor does, so a player drawing into it renders frames. The compositor, not the
 * window's drawing, shows those frames: drawing the view draws nothing (it has no hardware layer here).
 */
@Implements(TextureView::class)
class StandInTextureView : ShadowView() {
    @RealObject private lateinit var view: TextureView
    private var texture: SurfaceTexture? = null

    @Implementation protected fun onAttachedToWindow() {
        reflector(Real::class.java, view).onAttachedToWindow()
        val created = texture ?: SurfaceTexture(false).also { texture = it }
        view.surfaceTextureListener?.onSurfaceTextureAvailable(created, view.width.coerceAtLeast(1), view.height.coerceAtLeast(1))
    }

    @Implementation fun isAvailable(): Boolean = texture != null

    @Implementation fun getSurfaceTexture(): SurfaceTexture? = texture

    @Implementation override fun draw(canvas: Canvas) {}

    @ForType(TextureView::class)
    private interface Real {
        @Direct fun onAttachedToWindow()
    }
}
