/*
 * Shows a title's trailer inside a framed box, trying the trailer URLs taken from the JSON data
 * one by one and moving to the next when a candidate fails. Playback flags are remembered per
 * title (keyed on the first trailer URL) or per candidate (keyed on the current URL), so a change
 * of title or candidate resets them. Effects react to lifecycle, visibility, settings and
 * failures, and TrailerStartPolicy folds those flags into one start decision. A delayed start
 * mounts the native surface, a watchdog marks it failed if it never plays, and the surface's
 * callbacks drive the overlays, chips and status text.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.compose.AsyncImage
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Inline trailer preview for a title, with the backdrop as fallback and controls
 * for sound, expansion and retrying.
 */
@Composable
fun TrailerPreview(
    data: JSONObject?,
    art: String,
    library: AuraLibrary,
    modifier: Modifier = Modifier,
    // Combined with TrailerSessions to decide whether playback is allowed.
    allowed: Boolean,
    compact: Boolean = false,
    // Playback owner checked against TrailerSessions.
    owner: Any? = null,
    // Passed to the trailer surface as its fill mode.
    fillFrame: Boolean = false,
    // Starts the trailer even when automatic trailers are off, with a shorter delay.
    forceAuto: Boolean = false,
    // Fills the container instead of a 16:9 frame.
    fillContainer: Boolean = false,
    // Reports whether the trailer is currently playing.
    onPlayback: (Boolean) -> Unit = {},
) {
    val trailers = MediaBranding.trailers(data)
    // The first trailer URL keys per-title state; with no trailers it is empty, so every title
    // without trailers shares that key.
    val ownerKey = trailers.firstOrNull().orEmpty()
    var candidateIndex by remember(ownerKey) { mutableIntStateOf(0) }
    // Blank when the list is empty or the index is out of range; the isNotBlank checks below then
    // hide the controls.
    val url = trailers.getOrNull(candidateIndex).orEmpty()
    val backdrop = FilmPresentation.backdrop(data, art)
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Only RESUMED counts as foreground, so a started but paused screen stops playback; the
    // observer re-reads the state on every lifecycle event.
    var foreground by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ -> foreground = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Not keyed, so visibility carries over across titles until the next layout callback updates
    // it.
    var onScreen by remember { mutableStateOf(false) }
    // These per-candidate flags are recreated when the URL changes, e.g. advancing from candidate
    // 0 to 1 clears started, failed, ended and playing.
    var started by remember(url) { mutableStateOf(false) }
    var failed by remember(url) { mutableStateOf(false) }
    var ended by remember(url) { mutableStateOf(false) }
    var playing by remember(url) { mutableStateOf(false) }
    // Bumping attempt restarts the start and watchdog effects and remounts the surface, because
    // all three key on it.
    var attempt by remember(ownerKey) { mutableIntStateOf(0) }
    var wantsTrailer by remember(ownerKey) { mutableStateOf(false) }
    var wantsFullscreen by remember(ownerKey) { mutableStateOf(false) }
    // Whether the trailer has an audio track; null until reported.
    var hasAudio by remember(url) { mutableStateOf<Boolean?>(null) }
    val sound = library.option("trailer_sound", "yes") == "yes"
    val expandFocus = remember(ownerKey) { FocusRequester() }
    val scope = rememberCoroutineScope()
    val allowedByLifecycle = allowed && TrailerSessions.allows(owner)
    val surfaceAutoTrailers = forceAuto || library.option("auto_trailers", "yes") == "yes"

    // A failed candidate moves on to the next trailer, if there is one.
    LaunchedEffect(trailers.size, failed) {
        // With three trailers, failures at 0 and 1 advance the index; a failure at 2 leaves failed
        // true so the failure UI shows.
        if (failed && candidateIndex + 1 < trailers.size) {
            candidateIndex += 1
            failed = false
        }
    }
    LaunchedEffect(surfaceAutoTrailers) {
        // Turning automatic trailers off drops any manual request and stops playback; turning them
        // on changes nothing here.
        if (!surfaceAutoTrailers) {
            wantsTrailer = false
            started = false
            playing = false
        }
    }
    // Also runs on first composition, so when playback is already allowed the first attempt starts
    // with attempt at 1 and candidate 0.
    LaunchedEffect(allowedByLifecycle, foreground) {
        if (!allowedByLifecycle || !foreground) {
            started = false
            playing = false
        } else {
            candidateIndex = 0
            failed = false
            ended = false
            playing = false
            attempt += 1
        }
    }
    // All start conditions are decided by TrailerStartPolicy.
    val allow = TrailerStartPolicy.canStart(
        url, allowedByLifecycle, forceAuto,
        onScreen, foreground, surfaceAutoTrailers,
        wantsTrailer, ended, failed,
    )
    // Keeps the newest callback so the dispose call below does not report to a stale lambda.
    val latestPlaybackCallback = rememberUpdatedState(onPlayback)

    // Reports playback to the caller; leaving the composition reports false.
    DisposableEffect(playing, allowedByLifecycle, foreground) {
        // Because the effect restarts on each key change, the caller receives false from the
        // dispose before every new value.
        latestPlaybackCallback.value(playing && allowedByLifecycle && foreground)
        onDispose { latestPlaybackCallback.value(false) }
    }

    // Starts the trailer after a delay: 100 ms on request, 350 ms when forced, 1 s otherwise.
    LaunchedEffect(url, allow, attempt) {
        // Any change of URL, decision or attempt cancels a pending delay; if allow turns false
        // mid-delay, started is never set.
        started = false
        playing = false
        // Pressing Ampliar or retrying sets wantsTrailer, so the start takes 100 ms.
        if (allow) { delay(if (wantsTrailer) 100 else if (forceAuto) 350 else 1000); started = true }
    }
    // Watchdog: marks the trailer as failed if it neither plays nor ends within 22 s.
    LaunchedEffect(started, url, attempt) {
        // Cancelled and restarted whenever started, URL or attempt change, so only an
        // uninterrupted 22 s wait counts.
        if (!started) return@LaunchedEffect
        delay(22_000)
        // A failure here feeds the candidate-advance effect above.
        if (!playing && !ended) failed = true
    }

    // Clears the outcome flags, records a manual request that is passed to TrailerStartPolicy, and
    // bumps attempt to rerun the start.
    fun retry() { failed = false; ended = false; playing = false; wantsTrailer = true; attempt += 1 }
    fun toggleSound() {
        // Writes the inverse of the current setting; sound is re-read from the library on
        // recomposition.
        library.setOption("trailer_sound", if (sound) "no" else "yes")
    }
    // Focus returns to the expand control once the dialog closes; runCatching absorbs the
    // exception requestFocus throws when the requester is not attached.
    fun closeFull() { wantsFullscreen = false; scope.launch { runCatching { expandFocus.requestFocus() } } }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(if (compact) 0.dp else 8.dp)) {
        Box(
            modifier = Modifier
                .then(if (fillContainer) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                .clip(RoundedCornerShape(10.dp))
                .background(Color.Black)
                .onGloballyPositioned { coordinates ->
                    val bounds = coordinates.boundsInWindow()
                    // Width of the box clipped to the view, floored at zero; a 400x225 box with
                    // its left edge at -150 keeps 250 px, 56250 of 90000 px², above the 45000
                    // threshold, so it counts as on screen.
                    val visibleWidth = (min(bounds.right, view.width.toFloat()) - max(bounds.left, 0f)).coerceAtLeast(0f)
                    val visibleHeight = (min(bounds.bottom, view.height.toFloat()) - max(bounds.top, 0f)).coerceAtLeast(0f)
                    val visibleArea = visibleWidth * visibleHeight
                    val area = coordinates.size.width * coordinates.size.height.toFloat()
                    // On screen when at least 160x90 px and more than half visible.
                    onScreen = area > 0f && coordinates.size.width >= 160 &&
                        coordinates.size.height >= 90 && visibleArea > area * 0.5f
                },
        ) {
            // key(url, attempt) gives each candidate and each retry a fresh surface; it is removed
            // as soon as allow turns false.
            if (started && allow) key(url, attempt) {
                // Muting is the inverse of the sound setting; the callbacks write the flags that
                // the watchdog and the status text read.
                NativeTrailer(url, !sound, wantsFullscreen, fillFrame, backdrop = backdrop!!,
                    onSound = { toggleSound() }, onClose = { closeFull() },
                    onAudio = { hasAudio = it }, onPlay = { playing = true },
                    onFail = { playing = false; failed = true }, onEnd = { playing = false; ended = true })
            }
            // The backdrop covers the frame until the trailer plays.
            if (!playing && backdrop!!.isNotBlank()) {
                AsyncImage(backdrop, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // Status badge for forced compact previews, shown only while a trailer is still
            // pending.
            if (compact && forceAuto && url.isNotBlank() && !playing && !failed && !ended) {
                val status = when {
                    !allowedByLifecycle || !foreground -> "Vista previa en pausa"
                    started -> "Cargando tráiler…"
                    else -> "Preparando tráiler…"
                }
                Txt(status, 10, Color.White, maxLines = 1, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 5.dp))
                // The play button appears only when playback is allowed and the screen is in the
                // foreground; it calls retry.
                if (allowedByLifecycle && foreground) PreviewControl("Reproducir", Modifier.align(Alignment.BottomStart).padding(6.dp)) { retry() }
            }
            // Compact controls: sound and expansion.
            if (compact && url.isNotBlank() && !failed && !ended) {
                Row(modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    PreviewControl(if (sound) "Silenciar" else "Sonido") { toggleSound() }
                    // Before a start, this also requests the trailer; the fullscreen flag matters
                    // only once the surface is mounted.
                    PreviewControl("Ampliar", Modifier.focusRequester(expandFocus)) { if (!started) wantsTrailer = true; wantsFullscreen = true }
                }
            }
            // Compact notice for a failed or finished trailer, with a retry.
            if (compact && (failed || ended) && url.isNotBlank()) {
                // Notice for a failed or finished trailer; both cases offer a retry.
                Column(Modifier.align(Alignment.BottomStart).padding(10.dp).glass().padding(8.dp), verticalArrangement = Arrangement.Top) {
                    Txt(if (failed) "No se pudo reproducir aquí" else "Tráiler finalizado", 10, maxLines = 2)
                    Chip("Reintentar aquí") { retry() }
                }
            }
        }
        if (!compact) {
        // The first matching case wins, e.g. a playing trailer with no audio track reports that
        // before the sound state.
        Txt(
            when {
                playing && hasAudio == false -> "Tráiler · sin pista de audio disponible"
                playing && sound -> "Tráiler · sonido activado"
                playing -> "Tráiler · silenciado"
                failed -> "No se pudo reproducir el tráiler aquí"
                ended -> "Tráiler finalizado"
                url.isBlank() -> "Sin tráiler oficial en inglés disponible"
                !surfaceAutoTrailers && !wantsTrailer -> "Tráiler automático desactivado"
                !allowedByLifecycle -> "Cierra la reproducción minimizada para ver el tráiler"
                else -> "Preparando tráiler dentro de AURA…"
            },
            10,
            Color.White.copy(alpha = .7f),
            maxLines = 2,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Sound and expansion controls, shown only when there is a trailer.
            if (url.isNotBlank()) Chip(if (sound) "Silenciar" else "Sonido") { toggleSound() }
            if (url.isNotBlank()) Chip("Ampliar", modifier = Modifier.focusRequester(expandFocus)) {
                if (!started) wantsTrailer = true; wantsFullscreen = true
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // The label depends only on failed; a finished trailer still shows the plain play
            // label.
            if (url.isNotBlank()) Chip(if (failed) "Reintentar aquí" else "Reproducir aquí") { retry() }
            // The label reflects forceAuto too, so a forced preview reads as on even when the
            // stored setting is off.
            Chip(if (surfaceAutoTrailers) "Automático: sí" else "Automático: no") {
                // Flips the automatic trailer setting and drops any manual request.
                library.setOption("auto_trailers", if (surfaceAutoTrailers) "no" else "yes")
                wantsTrailer = false
            }
        }
        }
    }
}

/**
 * Inline trailer surface; when [fullscreen] is set, the trailer opens in a fullscreen dialog
 * with sound and close controls.
 */
@Composable
private fun NativeTrailer(url: String, mute: Boolean, fullscreen: Boolean, fillFrame: Boolean, backdrop: String, onSound: () -> Unit, onClose: () -> Unit, onAudio: (Boolean) -> Unit, onPlay: () -> Unit, onFail: () -> Unit, onEnd: () -> Unit) {
    // The surface's own playback callback is ignored; playing comes from the first-frame callback
    // instead.
    TrailerSurface(
        url = url, muted = mute, cover = fillFrame, backdrop = backdrop,
        onPlayback = {}, onAudioTrack = onAudio,
        onFirstFrame = onPlay, onError = onFail, onEnded = onEnd,
        // Fullscreen is the player's own dialog, with its sound and close controls.
        fullscreen = fullscreen, onSound = onSound, onClose = onClose,
    )
}
