/*
 * Shows a video trailer inside a Compose screen by hosting a TrailerTexture through AndroidView
 * and attaching it to an ExoPlayer as the video output. A poster image covers the video while
 * loading, and a row of chips handles going back, play/pause and mute. The caller owns the state
 * holders (loading, playing, texture size and texture reference), and the small accessor functions
 * read or write them. The disposable effect registers a lifecycle observer and a player listener
 * that is built from those same holders, and removes both on dispose.
 */
package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer
import coil3.compose.AsyncImage

/**
 * Reads floatValue at call time; the AndroidView factory and update lambdas call this, so they see
 * the size current when they run.
 */
private fun nativeTrailerWidth(state: MutableFloatState): Float = state.floatValue

private fun nativeTrailerHeight(state: MutableFloatState): Float = state.floatValue

/**
 * Returns null until a texture has been stored in the holder.
 */
private fun nativeTrailerTexture(state: MutableState<TrailerTexture?>): TrailerTexture? = state.value

private fun nativeTrailerLoading(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes straight into the shared holder, so composables that read loading, such as the poster
 * check below, recompose.
 */
private fun setNativeTrailerLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun nativeTrailerPlaying(state: MutableState<Boolean>): Boolean = state.value

private fun setNativeTrailerPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Stops playback when the host is paused; both listeners are removed on dispose.
private fun DisposableEffectScope.nativeTrailerEffect(
    lifecycle: Lifecycle,
    player: ExoPlayer,
    loading: MutableState<Boolean>,
    errorText: State<String?>,
    position: MutableFloatState,
    duration: State<Float>,
    playing: MutableState<Boolean>,
    buffering: State<Boolean>,
    onEnded: State<() -> Unit>
): DisposableEffectResult {
    // Reacts only to ON_PAUSE; ExoPlayer.stop() moves the player to idle, so resuming the host
    // does not restart playback by itself.
    val lifecycleListener = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE) {
            player.stop()
        }
    }
    // Both listeners are kept in locals so that onDispose removes the exact instances that were
    // added.
    lifecycle.addObserver(lifecycleListener)
    val playerListener = nativeTrailerListener(loading, errorText, position, duration, playing, buffering, onEnded)
    player.addListener(playerListener)
    // Without these removals, the observer and listener would keep pointing at the player and
    // state holders after the effect leaves composition.
    return onDispose {
        lifecycle.removeObserver(lifecycleListener)
        player.removeListener(playerListener)
    }
}

@Composable
private fun nativeTrailerSurface(
    fillScreen: Boolean,
    keepAspect: Boolean,
    player: ExoPlayer,
    loading: MutableState<Boolean>,
    textureWidth: MutableFloatState,
    textureHeight: MutableFloatState,
    textureView: MutableState<TrailerTexture?>,
    modifier: Modifier
) {
    // The parameter is shadowed so the video surface can never take D-pad focus, which leaves
    // focus on the chip row.
    val modifier = modifier.focusProperties { canFocus = false }
    AndroidView(
        modifier = modifier,
        factory = remember(player, fillScreen, loading, keepAspect, textureWidth, textureHeight, textureView) {
            { context: Context ->
                TrailerTexture(context).apply {
                    isFocusable = false
                    // Loading is cleared as soon as the view is created, which hides the poster
                    // overlay in nativeTrailerContent.
                    setNativeTrailerLoading(loading, false)
                    // cropToFill is false only when keepAspect is true and fillScreen is false;
                    // keepAspect=true with fillScreen=true still crops. The update lambda repeats
                    // this sizing when inputs change.
                    configure(nativeTrailerWidth(textureWidth), nativeTrailerHeight(textureHeight), cropToFill = !keepAspect || fillScreen)
                    nativeTrailerSetTexture(textureView, this)
                    // From here the player draws its frames into this view.
                    player.setVideoTextureView(this)
                }
            }
        },
        update = remember(textureWidth, textureHeight, fillScreen, keepAspect) {
            { textureView: TrailerTexture ->
                textureView.configure(nativeTrailerWidth(textureWidth), nativeTrailerHeight(textureHeight), cropToFill = !keepAspect || fillScreen)
            }
        }
    )
}

@Composable
private fun nativeTrailerContent(
    url: String,
    player: ExoPlayer,
    loading: MutableState<Boolean>,
    textureWidth: MutableFloatState,
    textureHeight: MutableFloatState,
    textureView: MutableState<TrailerTexture?>,
    fillScreen: Boolean,
    keepAspect: Boolean,
    onBackToPreview: () -> Unit,
    playing: MutableState<Boolean>,
    muted: Boolean,
    onToggleMute: () -> Unit
) {
    val backFocusRequester = remember { FocusRequester() }
    // Keyed on Unit, so it runs once on first composition and gives the back chip initial focus.
    LaunchedEffect(Unit) { backFocusRequester.requestFocus() }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Fullscreen fills the box; otherwise the surface is full width at 16:9, centered.
        nativeTrailerSurface(
            fillScreen = fillScreen,
            keepAspect = keepAspect,
            player = player,
            loading = loading,
            textureWidth = textureWidth,
            textureHeight = textureHeight,
            textureView = textureView,
            modifier = if (fillScreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f).align(Alignment.Center)
        )
        // The poster appears only while loading is true and the url is not blank. It is drawn
        // after the surface, so it covers the video.
        if (nativeTrailerLoading(loading) && url.isNotBlank()) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = if (fillScreen) ContentScale.Crop else ContentScale.Fit
            )
        }
        // Declared last so the chips draw above both the surface and the poster.
        Row(
            Modifier.align(Alignment.BottomCenter).padding(24.dp).glass().padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Chip(
                text = "Volver a la vista previa",
                modifier = Modifier.focusRequester(backFocusRequester),
                onClick = remember(onBackToPreview) { onBackToPreview }
            )
            // The label follows the playing holder, but the click checks player.playWhenReady
            // directly, so the toggle acts on the player's real state.
            Chip(text = if (nativeTrailerPlaying(playing)) "Pausar" else "Reproducir", onClick = remember(player) {
                { if (player.playWhenReady) player.pause() else player.play() }
            })
            // The mute flag belongs to the caller; this chip only shows it and forwards the click.
            Chip(text = if (muted) "Activar sonido" else "Silenciar", onClick = remember(onToggleMute) { onToggleMute })
        }
    }
}
