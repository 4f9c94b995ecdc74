/*
 * Plays a trailer for a key with a Media3 ExoPlayer in Compose, either inline or inside a
 * fullscreen dialog, and crops letterbox bars out of the picture. TrailerSurface maps its
 * callbacks onto NativeTrailer. NativeTrailer builds one player per key, routes analytics and
 * player events into per-key Compose state, and ties play and pause to the lifecycle. One effect
 * resolves the stream and sets its media. Once the first frame renders, another effect samples the
 * texture to measure the bars, and NativeTrailerSurface passes them to TrailerTexture.configure
 * along with the aspect ratio.
 */
package com.sysalin.tv.aura

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import coil3.compose.AsyncImage
import com.sysalin.tv.aura.trailer.VideoDecoderSupport
import com.sysalin.tv.aura.trailer.YoutubeChunkedDataSourceFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs
import kotlin.math.min

// Native trailer playback: owns the player, resolves and starts the stream, and samples frames
// to detect letterbox bars.
@Composable
private fun NativeTrailer(
    key: String,
    muted: Boolean,
    fullscreen: Boolean,
    fillFrame: Boolean,
    poster: String?,
    onMute: () -> Unit,
    onClose: () -> Unit,
    onAudio: (Boolean) -> Unit,
    onFrame: () -> Unit,
    onFailure: () -> Unit,
    onEnded: () -> Unit
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Stays at 16:9 until the player reports a non-empty video size, and resets to 16:9 for each
    // new key.
    var aspectRatio by remember(key) { mutableFloatStateOf(16f / 9f) }
    // -1 means the bars are not measured yet. Once the sampling effect stores a value of 0 or
    // more, it returns early, so the bars are measured at most once per key.
    var bars by remember(key) { mutableFloatStateOf(-1f) }
    // Set by the AndroidView factory through onTexture. The sampling effect is keyed on it, so a
    // new view starts a new measurement if the bars are still unknown.
    var texture by remember(key) { mutableStateOf<TrailerTexture?>(null) }
    var firstFrame by remember(key) { mutableStateOf(false) }
    // Records whether the end has already been reported, so onEnded fires once for each transition
    // into STATE_ENDED. It also keeps the poster overlay hidden after an end or an error.
    var ended by remember(key) { mutableStateOf(false) }
    // The listeners are registered once per player, so they read the newest callbacks through
    // these holders instead of capturing the lambdas from the first composition.
    val currentAudio = rememberUpdatedState(onAudio)
    val currentFrame = rememberUpdatedState(onFrame)
    val currentFailure = rememberUpdatedState(onFailure)
    val currentEnded = rememberUpdatedState(onEnded)
    // A new key builds a new player. Because the DisposableEffect below is keyed on the player,
    // the previous player is released in its onDispose.
    val player = remember(key) {
        ExoPlayer.Builder(context)
            .setRenderersFactory(
                DefaultRenderersFactory(context).setEnableDecoderFallback(true)
            )
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(2_000, 8_000, 500, 1_000)
                    .setTargetBufferBytes(12 * 1024 * 1024)
                    .build()
            )
            .build().apply {
                // This only sets the starting volume, because remember(key) does not run again
                // when muted changes; the LaunchedEffect on muted applies later changes.
                volume = if (muted) 0f else 1f
                playWhenReady = true
                // The true argument makes the player manage audio focus itself.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    true
                )
                // Pauses playback when audio output becomes noisy, for example when headphones are
                // unplugged.
                setHandleAudioBecomingNoisy(true)
                // Caps video selection at 1280×720 and prefers English audio tracks.
                trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setMaxVideoSize(1280, 720)
                    .setPreferredAudioLanguages("en", "en-US")
                    .build()
            }
    }
    // The listeners and the lifecycle observer are registered against this player and lifecycle
    // pair, and are removed together when either one changes.
    DisposableEffect(player, lifecycle) {
        val analytics = object : AnalyticsListener {
            override fun onRenderedFirstFrame(
                eventTime: AnalyticsListener.EventTime,
                output: Any,
                renderTimeMs: Long
            ) {
                // Later first-frame reports for the same player do not call onFrame again, because
                // firstFrame stays true for the key.
                if (!firstFrame) {
                    firstFrame = true
                    currentFrame.value()
                }
            }

            override fun onVideoSizeChanged(
                eventTime: AnalyticsListener.EventTime,
                videoSize: VideoSize
            ) {
                // Zero sizes are ignored. The pixel ratio corrects anamorphic video: 1440×1080
                // with a ratio of 4/3 gives 1440 × 1.333 / 1080 ≈ 1.78.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    aspectRatio =
                        videoSize.width.toFloat() * videoSize.pixelWidthHeightRatio /
                            videoSize.height.toFloat()
                }
            }

            // Reports audio as available whenever the player holds a real audio session id.
            override fun onAudioSessionIdChanged(
                eventTime: AnalyticsListener.EventTime,
                audioSessionId: Int
            ) = currentAudio.value(audioSessionId != C.AUDIO_SESSION_ID_UNSET)

            // Reports true only if some supported audio track group exists, so a video-only stream
            // reports false.
            override fun onTracksChanged(
                eventTime: AnalyticsListener.EventTime,
                tracks: Tracks
            ) = currentAudio.value(
                tracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.isSupported }
            )

            // An audio output error reports that no audio is available, without stopping the
            // video.
            override fun onAudioSinkError(
                eventTime: AnalyticsListener.EventTime,
                error: Exception
            ) = currentAudio.value(false)
        }
        player.addAnalyticsListener(analytics)
        player.addListener(
            object : Player.Listener {
                // The first frame is reported by the analytics listener above, once per key.

                override fun onPlayerError(error: PlaybackException) {
                    // An error reports failure first and then the end. ended is set before onEnded
                    // runs.
                    currentFailure.value()
                    ended = true
                    currentEnded.value()
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    // reachedEnd is computed before ended is updated, so only the transition into
                    // STATE_ENDED fires onEnded. Any other state clears ended, which lets a later
                    // end fire again.
                    val reachedEnd = playbackState == Player.STATE_ENDED && !ended
                    ended = playbackState == Player.STATE_ENDED
                    if (reachedEnd) currentEnded.value()
                }
            }
        )
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // If media was set while the app was in the background, the player is still idle.
                // Resume prepares it, but only when it has media and no recorded error, and then
                // plays.
                Lifecycle.Event.ON_RESUME -> {
                    if (player.playbackState == Player.STATE_IDLE &&
                        player.mediaItemCount > 0 &&
                        player.playerError == null
                    ) {
                        player.prepare()
                    }
                    player.play()
                }
                Lifecycle.Event.ON_PAUSE -> player.pause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) player.play()
        // The observer is removed first, so no lifecycle event can reach the player after release.
        // The surface and analytics listener are detached before release.
        onDispose {
            lifecycle.removeObserver(observer)
            player.clearVideoSurface()
            player.removeAnalyticsListener(analytics)
            player.release()
        }
    }
    // Applies mute changes to the existing player without rebuilding it: 0 when muted, 1
    // otherwise.
    LaunchedEffect(player, muted) {
        player.volume = if (muted) 0f else 1f
    }
    LaunchedEffect(player, key) {
        try {
            // Gives VideoDecoderSupport the application context before the stream is resolved.
            VideoDecoderSupport.context = context.applicationContext
            // If resolution takes longer than 15 s, failure is reported and the effect ends with
            // no media set on the player.
            val source = withTimeoutOrNull(15_000L) { resolveTrailerSource(key) }
                ?: return@LaunchedEffect currentFailure.value()
            val sources = DefaultMediaSourceFactory(
                YoutubeChunkedDataSourceFactory()
            )
            var media: MediaSource =
                sources.createMediaSource(MediaItem.fromUri(source.videoUrl))
            // A separate audio URL is merged only when it is not blank and differs from the video
            // URL. Otherwise the video source plays alone.
            source.audioUrl
                ?.takeIf { it.isNotBlank() && it != source.videoUrl }
                ?.let {
                    // The true flag asks MergingMediaSource to adjust the period time offsets of
                    // the merged sources so they line up.
                    media = MergingMediaSource(
                        true,
                        media,
                        sources.createMediaSource(MediaItem.fromUri(it))
                    )
                }
            // Media is always set, but prepared only while in the foreground and resumed.
            // Otherwise the player stays idle until the next resume prepares it.
            player.setMediaSource(media)
            // PlaybackVisibility.foreground and the RESUMED check must both hold for the player to
            // be prepared here.
            if (PlaybackVisibility.foreground &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                player.prepare()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any other error reports failure. In that case the player is never prepared for this
            // key.
            currentFailure.value()
        }
    }
    // Samples up to eight frames; the bar margin is kept once two consecutive readings agree.
    LaunchedEffect(key, texture, firstFrame, fullscreen, fillFrame) {
        val target = texture ?: return@LaunchedEffect
        // No measurement runs without a texture, before the first frame, in fullscreen when
        // showing the whole picture (fullscreen without fillFrame), or once bars are already
        // known.
        if (!firstFrame || fullscreen && !fillFrame || bars >= 0f) {
            return@LaunchedEffect
        }
        var previous = -1f
        repeat(8) { sample ->
            delay(if (sample == 0) 150L else 750L)
            val current = runCatching {
                // Each reading comes from a 160×90 copy of the frame. A missing bitmap, or any
                // exception caught by runCatching, counts as -1, meaning no reading.
                val bitmap = target.getBitmap(160, 90) ?: return@runCatching -1f
                try {
                    val pixels = IntArray(160 * 90)
                    bitmap.getPixels(pixels, 0, 160, 0, 0, 160, 90)
                    // A frame that fails TrailerCrop.brightMiddle also yields -1.
                    if (TrailerCrop.brightMiddle(pixels, 160, 90)) {
                        TrailerCrop.horizontalBars(pixels, 160, 90)
                    } else {
                        -1f
                    }
                } finally {
                    // Recycled in finally so the bitmap is freed even when measuring throws.
                    bitmap.recycle()
                }
            }.getOrDefault(-1f)
            // The tolerance of 1/90 is one row of the 90-row sample. For example, readings of
            // 0.122 and 0.128 differ by 0.006 < 0.011, so 0.122 is stored. A -1 reading becomes
            // previous, so two valid readings in a row are needed.
            if (previous >= 0f && current >= 0f && abs(previous - current) <= 1f / 90f) {
                bars = min(previous, current)
                return@LaunchedEffect
            }
            // If eight samples pass without agreement, bars stays -1. The effect tries again only
            // when one of its keys changes.
            previous = current
        }
    }
    // Switching between fullscreen and inline places a different AndroidView in the tree. Its
    // factory creates a new TrailerTexture, points the player at it and replaces texture.
    if (fullscreen) {
        AuraDialog(
            onClose,
            DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
            false
        ) {
            Box(Modifier.fillMaxSize()) {
                NativeTrailerSurface(
                    firstFrame = firstFrame,
                    aspectRatio = aspectRatio,
                    bars = bars,
                    fullscreen = fullscreen,
                    fillFrame = fillFrame,
                    texture = texture,
                    onTexture = { texture = it },
                    player = player,
                    modifier = Modifier.fillMaxSize()
                )
                // A close button anchored to the top-end corner, with a half-transparent black
                // background.
                Surface(
                    onClick = onClose,
                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(25.dp)),
                    colors = ClickableSurfaceDefaults.colors(
                        Color.Black.copy(alpha = .5f),
                        Aura.Bright,
                        Color.Black.copy(alpha = .8f),
                        Color.White
                    ),
                    modifier = Modifier
                        .offset((-40).dp, (-28).dp)
                        .size(50.dp)
                        .align(Alignment.TopEnd)
                ) { Box(Modifier.fillMaxSize(), Alignment.Center) { Icon(AuraIcon.Close, stringResource(R.string.cd_close), Modifier.size(32.dp)) } }
                TrailerSound(muted, onMute, Modifier.offset(66.dp, (-52).dp).align(Alignment.BottomStart))
                // The poster and spinner cover the video until the first frame, and also disappear
                // once playback has ended or failed.
                androidx.compose.animation.AnimatedVisibility(
                    !firstFrame && !ended,
                    modifier = Modifier.fillMaxSize(),
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    Box(Modifier.background(Color.Black)) {
                        poster?.let { AsyncImage(it, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
                        // The spinner sits on a surface that cannot take focus and has a no-op
                        // onClick, so D-pad focus stays on the real controls.
                        Surface(
                            onClick = {},
                            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
                            colors = ClickableSurfaceDefaults.colors(
                                Color.Black.copy(alpha = 0.4f),
                                Color.Black.copy(alpha = 0.6f)
                            ),
                            modifier = Modifier.align(Alignment.Center).focusProperties { canFocus = false }
                        ) { Box(Modifier.padding(13.dp).size(25.dp), Alignment.Center, content = { CircularProgressIndicator(strokeWidth = 3.dp) }) }
                    }
                }
            }
        }
    } else {
        NativeTrailerSurface(
            firstFrame = firstFrame,
            aspectRatio = aspectRatio,
            bars = bars,
            fullscreen = fullscreen,
            fillFrame = fillFrame,
            texture = texture,
            onTexture = { texture = it },
            player = player,
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * The video of the native trailer: a [TrailerTexture] that the player draws into, shown from the
 * first frame on. Inline (and in fullscreen with [fillFrame]) it fills its frame and crops the
 * measured [bars]; otherwise it shows the whole picture.
 */
@Composable
private fun NativeTrailerSurface(
    firstFrame: Boolean,
    aspectRatio: Float,
    bars: Float,
    fullscreen: Boolean,
    fillFrame: Boolean,
    texture: TrailerTexture?,
    onTexture: (TrailerTexture) -> Unit,
    player: ExoPlayer,
    modifier: Modifier
) {
    // The player draws into a TextureView subclass, which lets the sampling effect read frames
    // back as bitmaps.
    AndroidView(
        factory = { context ->
            TrailerTexture(context).also {
                // The video view never takes D-pad focus. The Compose modifier below repeats this
                // for the Compose side.
                it.isFocusable = false
                // Each new view replaces the player's previous video output.
                player.setVideoTextureView(it)
                onTexture(it)
            }
        },
        modifier = modifier.focusProperties { canFocus = false }.alpha(if (firstFrame) 1f else 0f),
        update = { view -> (texture ?: view).configure(aspectRatio, bars, fillFrame || !fullscreen) }
    )
}

/** Sound control of the fullscreen trailer. */
@Composable
private fun TrailerSound(muted: Boolean, onMute: () -> Unit, modifier: Modifier) =
    PreviewControl(if (muted) "Sonido" else "Silenciar", modifier, onMute)

/** The trailer player for a YouTube key as TrailerPreview shows it: inline, or in the fullscreen dialog. */
@Composable
internal fun TrailerSurface(
    url: String,
    muted: Boolean,
    cover: Boolean,
    backdrop: String,
    onPlayback: (Boolean) -> Unit,
    onAudioTrack: (Boolean) -> Unit,
    onFirstFrame: () -> Unit,
    onError: () -> Unit,
    onEnded: () -> Unit,
    fullscreen: Boolean,
    onSound: () -> Unit,
    onClose: () -> Unit
) = NativeTrailer(
    url, muted, fullscreen, cover, backdrop.ifBlank { null }, onSound, onClose, onAudioTrack,
    onFrame = { onPlayback(true); onFirstFrame() },
    onFailure = { onPlayback(false); onError() },
    onEnded = { onPlayback(false); onEnded() }
)
