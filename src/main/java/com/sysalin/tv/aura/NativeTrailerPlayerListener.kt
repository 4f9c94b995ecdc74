/*
 * Feeds ExoPlayer events into Compose state holders, and into callbacks read from State at event
 * time. Each event therefore runs whichever callback the latest composition stored.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize

/** Forwards player events of the native trailer into its Compose state and callbacks. */
class NativeTrailerPlayerListener(
    private val hasFrame: MutableState<Boolean>,
    private val frame: State<() -> Unit>,
    private val videoAspect: MutableFloatState,
    private val audio: State<(Boolean) -> Unit>,
    private val paused: MutableState<Boolean>,
    private val failure: State<() -> Unit>,
    private val ended: State<() -> Unit>,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        hasFrame.value = true
        frame.value()
    }
    override fun onVideoSizeChanged(size: VideoSize) {
        // The aspect includes pixel shape, so 1440×1080 with ratio 4/3 gives 1440·1.333/1080 ≈
        // 1.78. Zero sizes are skipped, which avoids dividing by zero.
        if (size.width > 0 && size.height > 0) videoAspect.floatValue = size.width * size.pixelWidthHeightRatio / size.height
    }
    override fun onTracksChanged(tracks: Tracks) {
        // Reports true only if some audio track group is supported, so a trailer without playable
        // audio reports false.
        audio.value(tracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.isSupported })
    }
    override fun onPlayWhenReadyChanged(ready: Boolean, reason: Int) {
        // paused mirrors playWhenReady, so buffering while play is requested does not count as
        // paused.
        paused.value = !ready
    }
    override fun onPlayerError(error: PlaybackException) {
        failure.value()
    }
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) ended.value()
    }
}
