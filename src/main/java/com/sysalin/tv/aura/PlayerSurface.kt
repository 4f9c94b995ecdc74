/*
 * Shows the engine's video in a PlayerView bound to the engine's current player, with overlays
 * above it. Once the view exists, the engine gets a function that captures frames from it. A
 * listener feeds a remembered video size. In the full layout, a next-episode chip appears during
 * the last 30 s.
 */
package com.sysalin.tv.aura

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.VideoSize
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/**
 * The engine's picture: a PlayerView on the engine's current player, the held frame while the
 * engine rebuilds, and the buffering, error and next-episode texts over it ([full] adds the texts'
 * larger form and the next-episode prompt).
 */
@Composable
internal fun PlayerSurface(engine: AuraEngine, full: Boolean) {
    val player = engine.player
    val videoSize = remember { mutableStateOf(VideoSize.UNKNOWN) }
    Box(Modifier.fillMaxSize()) {
        val view = remember { mutableStateOf<PlayerView?>(null) }
        // The factory stores the view in state so the effect below runs only once the view exists;
        // the update lambda rebinds it to engine.player on recomposition.
        AndroidView({ context -> PlayerView(context).apply { useController = false; view.value = this } }, Modifier.fillMaxSize()) { it.player = player }
        view.value?.let { playerView ->
            DisposableEffect(engine, playerView) {
                // The same capture function is stored on the engine and also passed to the
                // disposal helper.
                val capture: ((Bitmap?) -> Unit) -> Unit = { done -> captureVideoFrame(playerView, done) }
                engine.captureFrame = capture
                PlayerViewDisposableEffect(engine, capture, playerView)
            }
        }
        // Keyed on the player, so a replacement player gets its own listener, and a null player
        // gets none.
        DisposableEffect(player) {
            val listener = PlayerSurfaceListener(videoSize)
            player?.addListener(listener)
            PlayerListenerDisposableEffect(player, listener)
        }
        engine.heldFrame?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        Column(Modifier.align(Alignment.Center)) {
            // An error text takes precedence over the loading text.
            if (engine.error.isNotEmpty()) Txt(engine.error, if (full) 20 else 12, center = true)
            else if (engine.buffering || engine.switching) Txt("Cargando…", if (full) 20 else 12, center = true)
        }
        val next = engine.nextEpisode
        if (full && next != null && !engine.nextPromptDismissed && engine.finishedMovie == null && engine.seekable) {
            // The time left is read once a second; the prompt shows in the last 30 s.
            val left = produceState(Long.MAX_VALUE, player) {
                // Without a positive duration, the time left stays Long.MAX_VALUE, which keeps the
                // chip hidden. Example: duration 2,700,000 ms at position 2,680,000 gives 20,000,
                // which is under 30,000, so the chip shows.
                while (true) { value = player?.takeIf { it.duration > 0 }?.let { it.duration - it.currentPosition } ?: Long.MAX_VALUE; delay(1_000) }
            }.value
            if (left < 30_000) Chip("Siguiente episodio", true, Modifier.align(Alignment.BottomEnd).padding(32.dp)) { engine.next() }
        }
    }
}
