/*
 * A player listener that copies each reported video size into a Compose state, so readers
 * recompose when the size changes.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

class PlayerSurfaceListener(private val videoSizeState: MutableState<VideoSize>) : Player.Listener {
    override fun onVideoSizeChanged(size: VideoSize) {
        videoSizeState.value = size
    }
}
