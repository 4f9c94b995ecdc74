/*
 * Plays live channels, movies and episodes through one Media3 ExoPlayer and exposes its state as
 * Compose state for the UI. play() resolves a stream URL, reuses or rebuilds the player, and the
 * listener attached in create() turns player callbacks into state and drives recovery: timed
 * retries, a reopen after certain HTTP statuses, and a switch to the other live container format.
 * A generation counter is bumped by each play, suspend, stop or rebuild, and each posted handler
 * task captures it and quits if it changed, so stale callbacks never touch a newer session.
 * Callers pair suspendPlayback with resume around visibility changes and use stop to end a
 * session.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.sysalin.tv.aura.AuraCatalog.Item
import java.util.Locale

/**
 * With previewOnly the player is muted and nothing is written to the library: no recents, no saved
 * positions, no finished-movie prompt and no auto-next.
 */
internal class AuraEngine(
  private val context: Context,
  private val session: AuraSession,
  val library: AuraLibrary,
  private val previewOnly: Boolean = false
) {
  /**
   * play(), resume() and freezeThen read PlaybackVisibility.foreground before starting or
   * completing work.
   */
  init {
    AdultAccess.initialize(context)
    PlaybackVisibility.register(this)
  }

  /**
   * Listener callbacks compare their own player against this field by identity, so events from a
   * player that has been replaced or released are ignored.
   */
  var player by mutableStateOf<ExoPlayer?>(null)
    private set
  var current by mutableStateOf<Item?>(null)
    private set
  var error by mutableStateOf("")
    private set
  var buffering by mutableStateOf(false)
    private set
  var switching by mutableStateOf(false)
    private set
  var finishedMovie by mutableStateOf<Item?>(null)
    private set
  var playRequested by mutableStateOf(false)
    private set
  var playing by mutableStateOf(false)
    private set
  var seekable by mutableStateOf(false)
    private set
  var pauseAllowed by mutableStateOf(false)
    private set
  /**
   * Bumped on each track change; audioTrackCount reads it so Compose recomposes when tracks
   * change.
   */
  var trackRevision by mutableIntStateOf(0)
    private set
  internal var nextPromptDismissed by mutableStateOf(false)
  var nextEpisode by mutableStateOf<Item?>(null)
    private set
  /**
   * Only read by diagnostic().
   */
  private var lastErrorCode = "—"
  private var requestedAt = 0L
  private var firstFrameMs: Long? = null
  private var lastRequestStage = "—"
  /**
   * Budget for reopening a live request after an HTTP failure; reset on each play() and reported
   * by diagnostic().
   */
  private val requestRecovery = LiveRequestRecovery()
  var previousChannel by mutableStateOf<Item?>(null)
    private set
  private val handler = Handler(Looper.getMainLooper())
  /**
   * cancelRecovery clears retryTask, watchdog and readyReset; channelTask is cleared separately by
   * the methods that end or replace a session.
   */
  private var retryTask: Runnable? = null
  private var watchdog: Runnable? = null
  private var readyReset: Runnable? = null
  private var channelTask: Runnable? = null
  private var retryCount = 0
  /**
   * Whether playback is wanted; recovery paths do nothing while it is false.
   */
  private var shouldResume = false
  private var queue = emptyList<Item>()
  private var episodes = emptyList<Item>()
  /**
   * Index reached by rapid channel presses before the debounced play runs; null means start from
   * the current channel.
   */
  private var channelCursor: Int? = null
  /**
   * Session token: posted tasks compare a captured copy against it and quit when it changed.
   */
  internal var generation by mutableLongStateOf(0L)
    private set
  /**
   * -1 means no failure; otherwise the generation in which a smart-switch-eligible live failure
   * happened.
   */
  internal var failureEpoch by mutableLongStateOf(-1L)
    private set
  internal var smartStatus by mutableStateOf("")
  private var smartFrameLabel: String? = null
  private var stoppedPosition = 0L
  private var playerStable = false
  private var playerLive = false
  /**
   * Format picked by the fallback; it overrides the stored option in liveFormat and is persisted
   * only after 10 s of steady playback.
   */
  private var automaticFormat: String? = null
  private var formatFallbackUsed = false
  /**
   * Set by the UI; it is handed a callback that must receive the captured Bitmap or null.
   */
  internal var captureFrame: (((Bitmap?) -> Unit) -> Unit)? = null
  internal var smartReady: ((Item) -> Boolean)? = null
  private var capturePending = false
  internal var heldFrame by mutableStateOf<Bitmap?>(null)
    private set
  var recovering by mutableStateOf(false)
    private set
  val episodeItems: List<Item> get() = episodes
  val channelItems: List<Item> get() = queue

  /**
   * Besides the policy check, an offer needs the player not to be currently playing.
   */
  internal fun canSmartSwitch(epoch: Long): Boolean = SmartSwitchPolicy.canOffer(
    epoch,
    generation,
    failureEpoch,
    current?.type == "live",
    shouldResume
  ) && player?.isPlaying != true

  /**
   * Records the failure only for the active player, while playback is still wanted, for a live
   * item that smartReady approves; storing the generation lets canSmartSwitch tie the failure to
   * this session.
   */
  private fun signalFailed(p: ExoPlayer) {
    val item = current ?: return
    if (player !== p || !shouldResume || item.type != "live" || smartReady?.invoke(item) != true) return
    failureEpoch = generation
  }

  /**
   * suspendPlayback releases the player, so play() builds a new one; the label is set after play()
   * because play() clears it, and onRenderedFirstFrame then shows the toast once.
   */
  internal fun playSmart(item: Item, channels: List<Item>) {
    suspendPlayback()
    play(item, channels)
    smartFrameLabel = AuraServices.name(session.service)
  }

  /**
   * Drops a pending debounced channel change and keeps the current channel.
   */
  fun holdCurrentChannel() {
    channelTask?.let(handler::removeCallbacks)
    channelTask = null
    channelCursor = null
  }

  /**
   * Falls back to a one-item list when no channel queue is known.
   */
  fun previous(): Boolean {
    val item = previousChannel
    if (item == null || current?.type != "live") return false
    val source = queue.ifEmpty { listOf(item) }
    play(item, source)
    return true
  }

  /**
   * Reads the live player on each call; values absent before playback show as a dash.
   */
  fun diagnostic(): String {
    val p = player
    val video = p?.videoFormat
    val audio = p?.audioFormat
    return listOf(
      "Estado: ${when (p?.playbackState) { Player.STATE_READY -> "Listo"; Player.STATE_BUFFERING -> "Cargando"; Player.STATE_ENDED -> "Finalizado"; else -> "Detenido" }}",
      "Resolution: ${video?.width?.takeIf { it > 0 } ?: "—"} × ${video?.height?.takeIf { it > 0 } ?: "—"}",
      "Video: ${video?.sampleMimeType ?: "—"}",
      "Audio: ${audio?.sampleMimeType ?: "—"} · ${audio?.language ?: "sin idioma"}",
      "Buffer: ${(p?.totalBufferedDuration ?: 0L) / 1000} s",
      "Reconexiones: $retryCount",
      "Reaperturas tras HTTP 403: ${requestRecovery.total()}",
      "Solicitud HTTP: $lastRequestStage",
      "Formato: ${liveFormat()} · alternativo probado: $formatFallbackUsed",
      "Primer fotograma: ${firstFrameMs?.let { "$it ms" } ?: "pendiente"}",
      "Last Media3 error: $lastErrorCode",
      "Avance disponible: ${if (seekable) "Sí" else "No"}",
      "Modo: ${if (library.stableBuffer()) "Estabilidad" else "Rápido"}"
    ).joinToString("\n")
  }

  /**
   * The list is accepted only if it contains the current channel, so channel() still finds a valid
   * start index; an empty list or one without it leaves the queue unchanged.
   */
  fun syncChannelQueue(channels: List<Item>) {
    val item = current ?: return
    if (item.type != "live") return
    if (channels.isEmpty() || channels.none { it.id == item.id }) return
    queue = channels.filter { it.type == "live" }
  }

  /**
   * Also clears capturePending so a new freeze can start; a capture still in flight is then
   * dropped by the generation check in finish.
   */
  private fun cancelRecovery() {
    capturePending = false
    readyReset?.let(handler::removeCallbacks)
    readyReset = null
    retryTask?.let(handler::removeCallbacks)
    watchdog?.let(handler::removeCallbacks)
    retryTask = null
    watchdog = null
  }

  // Holds the last rendered live frame on screen while the action rebuilds playback.
  private fun freezeThen(action: () -> Unit) {
    // A capture is already in flight: this action is dropped, not queued.
    if (capturePending) return
    val capture = captureFrame
    val item = current
    // No capture when not live, no frame rendered yet, a frame already held, or no capture hook;
    // the action runs at once.
    if (item?.type != "live" || firstFrameMs == null || heldFrame != null || capture == null) {
      action()
      return
    }
    capturePending = true
    val requested = generation
    val wanted = shouldResume
    var finished = false
    // Runs once: whichever comes first of the capture callback and the 200 ms timeout wins, and a
    // later bitmap is recycled.
    fun finish(bitmap: Bitmap?) {
      if (finished) {
        bitmap?.recycle()
        return
      }
      finished = true
      capturePending = false
      // If the session changed, playback stopped being wanted or the app left the foreground, the
      // frame is discarded and the action skipped.
      if (requested != generation || (wanted && !shouldResume) || !PlaybackVisibility.foreground) {
        bitmap?.recycle()
        return
      }
      heldFrame = bitmap
      action()
    }
    handler.postDelayed({ finish(null) }, 200L)
    try {
      capture(::finish)
    } catch (_: Exception) {
      finish(null)
    }
  }

  /**
   * Returns true when a new player was started with the other format, so the caller stops its own
   * error handling. formatFallbackUsed stays true until the next play(), even if this attempt
   * fails.
   */
  private fun tryAlternateFormat(p: ExoPlayer, code: Int, httpStatus: Int): Boolean {
    val item = current
    if (
      item == null ||
      player !== p ||
      !shouldResume ||
      !StreamFormatFallback.eligible(item.type == "live", formatFallbackUsed, code, httpStatus)
    ) return false
    val format = StreamFormatFallback.alternate(automaticFormat ?: liveFormat())
    recovering = true
    formatFallbackUsed = true
    automaticFormat = format
    // Bumped before release so any task bound to the old player quits.
    generation++
    cancelRecovery()
    retryCount = 0
    // Cleared before release so callbacks from p fail their identity check.
    player = null
    p.stop()
    p.release()

    // A failure here resets the flags and returns false, letting the caller show its final error.
    return try {
      val url = AuraApiClient.stream(session.service, session.user, session.password, "live", item.id, format)
      val np = create(live = true)
      player = np
      applyPreferences(np)
      switching = true
      buffering = true
      requestedAt = SystemClock.elapsedRealtime()
      firstFrameMs = null
      error = "Probando formato ${format.uppercase(Locale.ROOT)}…"
      np.setMediaItem(MediaItem.Builder().setUri(url).setMediaId("live:${item.id}").build())
      np.prepare()
      np.playWhenReady = true
      true
    } catch (_: Exception) {
      player?.release()
      player = null
      recovering = false
      switching = false
      buffering = false
      false
    }
  }

  /**
   * The URL is resolved before anything is torn down, so a failed lookup leaves the current player
   * running and returns false.
   */
  private fun renewLiveRequest(p: ExoPlayer, httpStatus: Int): Boolean {
    val item = current ?: return false
    if (
      player !== p ||
      !shouldResume ||
      !requestRecovery.acquire(
        item.type == "live",
        firstFrameMs != null,
        httpStatus,
        SystemClock.elapsedRealtime()
      )
    ) return false
    val url = try {
      AuraApiClient.stream(session.service, session.user, session.password, "live", item.id, liveFormat())
    } catch (_: Exception) { return false }
    recovering = true
    generation++
    val requested = generation
    cancelRecovery()
    player = null
    p.stop()
    p.release()
    finishedMovie = null
    playing = false
    playRequested = false
    pauseAllowed = false
    seekable = false
    switching = true
    buffering = true
    firstFrameMs = null
    error = "Reabriendo la conexión del mismo canal…"
    // Rebuilds after a 1 s delay; it quits if the session changed, playback is no longer wanted,
    // another channel is current, or some other path already created a player.
    val task = Runnable {
      retryTask = null
      if (requested != generation || !shouldResume || current?.id != item.id || player != null) return@Runnable
      try {
        val np = create(live = true)
        player = np
        applyPreferences(np)
        requestedAt = SystemClock.elapsedRealtime()
        np.setMediaItem(MediaItem.Builder().setUri(url).setMediaId("live:${item.id}").build())
        np.prepare()
        np.playWhenReady = true
      } catch (_: Exception) {
        player?.release()
        player = null
        recovering = false
        switching = false
        buffering = false
        error = "No se pudo reabrir la señal. Prueba otra señal o reintenta."
        // A failed reopen counts as a smart-switch failure for this generation when smartReady
        // approves.
        if (smartReady?.invoke(item) == true) failureEpoch = generation
      }
    }
    retryTask = task
    handler.postDelayed(task, 1_000L)
    return true
  }

  /**
   * Retries reuse the same player after a delay. Live allows 2 attempts, or 4 once the format
   * fallback was used and smartReady does not approve; other items allow 4. Example, live: first
   * failure has retryCount 0 < 2, schedules delay(0) and shows "Attempt 1 of 2"; the third failure
   * has retryCount 2, so the alternate format is tried and, failing that, the final error is
   * shown.
   */
  private fun recover(p: ExoPlayer, code: Int = PlaybackException.ERROR_CODE_IO_UNSPECIFIED, httpStatus: Int = 0) {
    if (player !== p || !shouldResume) return
    val item = current
    val maximum = if (item?.type == "live") {
      if (formatFallbackUsed && (item == null || smartReady?.invoke(item) != true)) 4 else 2
    } else 4
    if (retryCount >= maximum) {
      recovering = false
      if (tryAlternateFormat(p, code, httpStatus)) return
      error = "No se pudo recuperar la señal. Prueba otro canal o reintenta."
      signalFailed(p)
      return
    }
    // A retry is already scheduled; failures in the meantime do not stack more.
    if (retryTask != null) return
    recovering = true
    val requested = generation
    val delay = PlaybackRecovery.delay(retryCount++)
    error = "Reconnecting · Attempt $retryCount of $maximum"
    val task = Runnable {
      retryTask = null
      if (requested != generation || player !== p || !shouldResume) return@Runnable
      // Live retries jump back to the live edge, not the failed position.
      if (current?.type == "live") p.seekToDefaultPosition()
      p.prepare()
      p.play()
    }
    retryTask = task
    handler.postDelayed(task, delay)
  }

  /**
   * playerLive and playerStable record how this player was built so play() can tell when a rebuild
   * is needed, since the load control is fixed at build time. The stable profile applies only to
   * live players.
   */
  private fun create(live: Boolean): ExoPlayer {
    playerLive = live
    playerStable = library.stableBuffer()
    val profile = PlaybackProfile.of(live, playerLive && playerStable)
    val loadControl = DefaultLoadControl.Builder()
      .setBufferDurationsMs(
        profile.minMs,
        profile.maxMs,
        profile.startMs,
        profile.rebufferMs
      )
      .setPrioritizeTimeOverSizeThresholds(true)
      .setBackBuffer(0, false)
      .build()
    val p = ExoPlayer.Builder(
      context,
      DefaultRenderersFactory(context).setEnableDecoderFallback(true)
    ).setLoadControl(loadControl).setMediaSourceFactory(
      DefaultMediaSourceFactory(
        DefaultHttpDataSource.Factory()
          .setAllowCrossProtocolRedirects(true)
          .setConnectTimeoutMs(7_000)
          .setReadTimeoutMs(10_000)
      )
    ).build()
    if (previewOnly) p.volume = 0f
    // Each callback that changes engine state first checks that p is still the active player.
    p.addListener(object : Player.Listener {
      override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (player === p) playing = isPlaying
      }
      override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (player === p) playRequested = playWhenReady
      }
      // Seekability needs a positive duration, so a live stream with unknown duration is not
      // seekable.
      override fun onEvents(player: Player, events: Player.Events) {
        if (this@AuraEngine.player !== p) return
        playing = p.isPlaying
        playRequested = p.playWhenReady
        seekable = p.isCurrentMediaItemSeekable && p.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) && p.duration > 0L
        pauseAllowed = p.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)
      }
      // First frame proves recovery worked: the held frame is dropped, the failure mark cleared
      // and the startup latency measured from requestedAt.
      override fun onRenderedFirstFrame() {
        if (player !== p) return
        heldFrame = null
        recovering = false
        failureEpoch = -1L
        switching = false
        firstFrameMs = SystemClock.elapsedRealtime() - requestedAt
        smartFrameLabel?.let {
          Toast.makeText(context, "AURA Smart Switch: stream restored · $it", Toast.LENGTH_LONG).show()
          smartFrameLabel = null
        }
        smartStatus = ""
      }
      // Handling runs inside freezeThen so a live frame can stay on screen during recovery. Order:
      // behind-live-window goes straight to retry; then a request reopen; then retries for
      // recoverable errors; then the alternate format; only then the final error.
      override fun onPlayerError(e: PlaybackException) {
        if (player !== p) return
        freezeThen {
        lastErrorCode = e.errorCodeName
        switching = false
        buffering = false
        if (
          e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW &&
          current?.type == "live"
        ) {
          recover(p)
          return@freezeThen
        }
        // Walks up to eight causes to find the HTTP status, if any.
        val http = generateSequence<Throwable>(e) { it.cause }
          .take(8)
          .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
          .firstOrNull()
        val httpStatus = http?.responseCode ?: 0
        // Example: a failing URI ending in ".ts" yields "ts", reported as video data; "m3u8" is
        // reported as the HLS manifest.
        val endpoint = http?.dataSpec?.uri?.lastPathSegment?.substringAfterLast('.')?.lowercase(Locale.ROOT)
        lastRequestStage = when (endpoint) {
          null -> "—"
          "m3u8" -> "Manifiesto HLS"
          else -> "Datos de video"
        }
        lastErrorCode = e.errorCodeName + if (httpStatus > 0) " · HTTP $httpStatus" else ""
        if (renewLiveRequest(p, httpStatus)) return@freezeThen
        if (PlaybackRecovery.recoverable(e.errorCode, httpStatus)) {
          recover(p, e.errorCode, httpStatus)
        } else {
          if (tryAlternateFormat(p, e.errorCode, httpStatus)) return@freezeThen
          recovering = false
          error = when (httpStatus) {
            401 -> "El servidor rechazó el acceso a la señal (HTTP 401)."
            403 -> "El servidor rechazó la solicitud del video (HTTP 403). Prueba otra señal o reintenta."
            429 -> "El servidor está limitando las solicitudes. Espera antes de reintentar."
            else -> "La señal se interrumpió o su formato no es compatible. Prueba otra señal."
          }
          signalFailed(p)
        }
        }
      }
      override fun onTracksChanged(tracks: Tracks) { trackRevision++ }
      // Each state change cancels the ready and stall timers and re-arms only those the new state
      // needs.
      override fun onPlaybackStateChanged(state: Int) {
        if (player !== p) return
        buffering = state == Player.STATE_BUFFERING
        readyReset?.let(handler::removeCallbacks)
        readyReset = null
        watchdog?.let(handler::removeCallbacks)
        watchdog = null
        if (state == Player.STATE_READY) {
          failureEpoch = -1L
          val requested = generation
          val resetTask = Runnable {
            if (requested == generation && player === p && p.playbackState == Player.STATE_READY) {
              // Counted as recovered only while playing with a frame shown; readiness alone keeps
              // retryCount.
              if (p.isPlaying && firstFrameMs != null) retryCount = 0
              if (p.isPlaying && firstFrameMs != null) {
                automaticFormat?.let { format ->
                  current?.let { item ->
                    library.setOption(
                      "live_format:${item.id}",
                      format
                    )
                  }
                }
              }
            }
          }
          readyReset = resetTask
          handler.postDelayed(resetTask, 10_000L)
          error = ""
          retryTask?.let(handler::removeCallbacks)
          retryTask = null
        }
        // Stall watchdog for live: still buffering with playback wanted after 25 s (stable) or 15
        // s triggers stop and a retry.
        if (buffering && current?.type == "live") {
          val requested = generation
          val stallTask = Runnable {
            if (
              requested == generation &&
              player === p &&
              p.playbackState == Player.STATE_BUFFERING &&
              shouldResume &&
              p.playWhenReady
            ) {
              freezeThen {
              if (player !== p) return@freezeThen
              p.stop()
              recover(p)
              }
            }
          }
          watchdog = stallTask
          handler.postDelayed(
            stallTask,
            if (playerStable) 25_000L else 15_000L
          )
        }
        // A live stream that ends while wanted is treated as a dropped connection.
        if (state == Player.STATE_ENDED && current?.type == "live" && shouldResume) {
          freezeThen {
          recover(p)
          }
          return
        }
        if (state == Player.STATE_ENDED) {
          val ended = current ?: return
          if (ended.type in listOf("movies", "episode") && !previewOnly) {
            finishedMovie = ended
          }
          if (!previewOnly) {
            library.savePosition(ended, p.currentPosition, p.duration, true, nextEpisode)
            if (
              ended.type == "episode" &&
              nextEpisode != null &&
              library.autoNext()
            ) {
              val requested = generation
              // Posted so auto-next runs after this callback returns; it is skipped if anything
              // replaced the player or item meanwhile, or the app is in the background.
              handler.post {
                if (
                  requested == generation &&
                  player === p &&
                  current === ended &&
                  PlaybackVisibility.foreground
                ) next()
              }
            }
          }
        }
      }
    })
    return p
  }

  /**
   * Reading trackRevision makes the caller recompose when tracks change.
   */
  fun audioTrackCount(): Int {
    trackRevision
    return player?.currentTracks?.groups.orEmpty()
      .filter { it.type == C.TRACK_TYPE_AUDIO }
      .sumOf { it.length }
  }

  /**
   * automaticFormat wins; otherwise the stored option, looked up with item.extension, is kept only
   * when it is "ts", and anything else becomes "m3u8". Example: a lookup returning "mp4" gives
   * "m3u8".
   */
  fun liveFormat(): String {
    val item = current ?: return "m3u8"
    return automaticFormat ?: library.option(
      "live_format:${item.id}",
      item.extension
    )?.takeIf { it == "ts" } ?: "m3u8"
  }

  fun setLiveFormat(format: String) {
    val item = current ?: return
    if (item.type != "live" || format !in listOf("ts", "m3u8")) return
    library.setOption("live_format:${item.id}", format)
    // play() clears automaticFormat, so the stored choice takes effect.
    play(item, queue)
  }

  /**
   * Starts a new session for item: cancels pending work, saves the old item's position, resolves
   * the URL, then loads it on a reused or rebuilt player.
   */
  fun play(item: Item, channels: List<Item> = emptyList(), fromStart: Boolean = false, episodeSequence: List<Item> = emptyList()) {
    // In the background the request is ignored with no state change.
    if (!PlaybackVisibility.foreground) return
    heldFrame = null
    recovering = false
    // Checked before any teardown, so a blocked item leaves the current playback running.
    if (!AdultAccess.allowed(session, item)) {
      error = "Contenido protegido. Abre Adultos e introduce tu PIN."
      return
    }
    formatFallbackUsed = false
    automaticFormat = null
    requestRecovery.reset()
    lastRequestStage = "—"
    // Read before current changes: a live-to-live switch on an existing player shows the switching
    // state.
    val selectingChannel = item.type == "live" && current?.type == "live" && player != null
    generation++
    failureEpoch = -1L
    smartFrameLabel = null
    smartStatus = ""
    cancelRecovery()
    retryCount = 0
    channelTask?.let(handler::removeCallbacks)
    channelTask = null
    channelCursor = null
    save()
    if (fromStart) library.clearPosition(item)
    // If the URL cannot be resolved, the error is set and the previous item stays current.
    val url = try {
      AuraApiClient.stream(
        session.service,
        session.user,
        session.password,
        item.type,
        item.id,
        if (item.type == "live") {
          library.option("live_format:${item.id}", item.extension)
            ?.takeIf { it == "ts" || it == "m3u8" }
            ?: "m3u8"
        } else item.extension
      )
    } catch (_: Exception) {
      error = "El proveedor devolvió un video inválido."
      return
    }
    queue = if (item.type == "live") channels.filter { it.type == "live" } else emptyList()
    // An explicit sequence wins; otherwise the old list is kept only if it contains this item.
    episodes = if (item.type == "episode") {
      episodeSequence.ifEmpty {
        if (episodes.any { candidate -> candidate.id == item.id }) episodes else emptyList()
      }
    } else emptyList()
    nextEpisode = if (item.type == "episode") EpisodeSequence.next(episodes, item.id) else null
    // previousChannel changes only when moving between two different live channels.
    if (item.type == "live" && current?.type == "live" && current?.id != item.id) previousChannel = current
    if (!previewOnly) library.recordRecent(item)
    requestedAt = SystemClock.elapsedRealtime()
    firstFrameMs = null
    lastErrorCode = "—"
    nextPromptDismissed = false
    finishedMovie = null
    current = item
    switching = selectingChannel
    error = ""
    stoppedPosition = 0L
    // The player is reused only when its live kind and stable-buffer setting match the current
    // ones.
    if (player != null && (playerLive != (item.type == "live") || playerStable != library.stableBuffer())) {
      player?.release()
      player = null
    }
    val p = player ?: create(item.type == "live").also { player = it }
    applyPreferences(p)
    p.setMediaItem(MediaItem.Builder().setUri(url).setMediaId("${item.type}:${item.id}").build())
    // Non-live items resume from the saved position unless fromStart, which also cleared it.
    if (item.type != "live" && !fromStart) p.seekTo(library.position(item))
    p.prepare()
    p.playWhenReady = true
    shouldResume = true
  }

  /**
   * Debounced zapping: each press moves channelCursor and replaces the pending task, so only the
   * last target plays after CHANNEL_SETTLE_MS. Example: queue of 10 at index 3, two quick +1
   * presses step from the cursor each time and only the final index is played. A play() in between
   * changes generation and cancels it.
   */
  fun channel(delta: Int) {
    val item = current
    if (item == null || item.type != "live" || queue.isEmpty()) return
    val currentIndex = channelCursor ?: queue.indexOfFirst { candidate -> candidate.id == item.id }
    val index = ChannelQueue.move(currentIndex, delta, queue.size)
    channelCursor = index
    channelTask?.let(handler::removeCallbacks)
    val requested = generation
    val target = queue[index]
    val channels = queue
    val task = Runnable {
      channelTask = null
      if (requested == generation) play(target, channels)
    }
    channelTask = task
    handler.postDelayed(task, PlaybackProfile.CHANNEL_SETTLE_MS.toLong())
  }

  /**
   * Pausing cancels recovery and clears the failure mark so a pause never triggers retries;
   * resuming after an error re-prepares, at the live edge for live. shouldResume then mirrors
   * playWhenReady.
   */
  fun togglePlayback() {
    val p = player ?: return
    if (!p.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) return
    if (p.playWhenReady) {
      failureEpoch = -1L
      cancelRecovery()
      p.pause()
    } else {
      if (p.playerError != null) {
        if (current?.type == "live") p.seekToDefaultPosition()
        p.prepare()
      }
      p.play()
    }
    shouldResume = p.playWhenReady
  }

  fun seekBy(delta: Long): Boolean {
    val p = player ?: return false
    if (!p.isCurrentMediaItemSeekable || !p.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) return false
    val target = TransportPolicy.target(p.currentPosition, p.duration, delta)
    // A negative target from TransportPolicy means no valid seek.
    if (target < 0L) return false
    p.seekTo(target)
    return true
  }

  /**
   * Re-prepares when the player is in error, so this also restarts a failed live stream.
   */
  fun liveEdge() {
    val p = player ?: return
    if (current?.type != "live" || !p.isCommandAvailable(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)) return
    p.seekToDefaultPosition()
    if (p.playerError != null) p.prepare()
    p.play()
    shouldResume = true
  }

  /**
   * Returns false only without a player or for keys not listed; rewind and fast-forward report
   * handled even when the seek is refused.
   */
  fun mediaKey(key: Int): Boolean {
    val p = player ?: return false
    return when (key) {
      android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { togglePlayback(); true }
      android.view.KeyEvent.KEYCODE_MEDIA_PLAY -> {
        if (p.playerError != null) {
          if (current?.type == "live") p.seekToDefaultPosition()
          p.prepare()
        }
        p.play(); shouldResume = true; true
      }
      android.view.KeyEvent.KEYCODE_MEDIA_PAUSE -> {
        failureEpoch = -1L
        cancelRecovery()
        p.pause(); shouldResume = false; true
      }
      android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> { seekBy(-30_000L); true }
      android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { seekBy(30_000L); true }
      else -> false
    }
  }

  /**
   * Recomputes nextEpisode only while an episode is current.
   */
  fun setEpisodes(sequence: List<Item>) {
    episodes = sequence
    nextEpisode = if (current?.type == "episode") {
      EpisodeSequence.next(sequence, current!!.id)
    } else null
  }

  /**
   * The finished episode is marked complete only if play() actually switched to the next one,
   * since play() can return early.
   */
  fun next() {
    val item = nextEpisode ?: return
    val finishedEpisode = current
    play(item, emptyList(), true, episodes)
    if (finishedEpisode?.type == "episode" && current === item) {
      library.savePosition(finishedEpisode, 0L, 0L, true, item)
    }
  }

  /**
   * Clears manual audio and text overrides; a blank language becomes null, meaning no preference.
   */
  private fun applyPreferences(p: ExoPlayer) {
    p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
      .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
      .clearOverridesOfType(C.TRACK_TYPE_TEXT)
      .setPreferredAudioLanguage(library.audioLanguage().ifBlank { null })
      .setPreferredTextLanguage(library.textLanguage().ifBlank { null })
      .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !library.subtitlesEnabled())
      .build()
  }

  /**
   * The language is saved even without a player and applied to later players through
   * applyPreferences; the assignment is skipped when player is null.
   */
  fun audioPreference(language: String) {
    library.setAudioLanguage(language)
    player?.trackSelectionParameters = player!!.trackSelectionParameters.buildUpon()
      .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
      .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
      .setPreferredAudioLanguage(language.ifBlank { null })
      .build()
  }

  /**
   * Rejects an index out of range, an unsupported track or a group no longer in the current
   * tracks; any failure while applying returns false. Text selections also store that subtitles
   * are enabled.
   */
  fun selectTrack(group: Tracks.Group, index: Int): Boolean {
    val p = player ?: return false
    if (index !in 0 until group.length || !group.isTrackSupported(index)) return false
    if (p.currentTracks.groups.none { it.mediaTrackGroup == group.mediaTrackGroup }) return false
    val type = group.type
    return try {
    p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
      .clearOverridesOfType(type)
      .setTrackTypeDisabled(type, false)
      .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
      .build()
    val language = group.getTrackFormat(index).language.orEmpty()
    if (type == C.TRACK_TYPE_AUDIO && language.isNotEmpty()) {
      library.setAudioLanguage(language)
    }
    if (type == C.TRACK_TYPE_TEXT) {
      library.setTextLanguage(language, true)
    }
    true
    } catch (_: Throwable) { false }
  }

  /**
   * Keeps the stored subtitle language but marks subtitles disabled.
   */
  fun subtitlesOff() {
    library.setTextLanguage(library.textLanguage(), false)
    player?.let { p ->
      p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        .build()
    }
  }

  /**
   * For live, play() clears heldFrame, so the captured frame is put back and recovering stays true
   * until the first new frame.
   */
  fun retry() {
    val item = current ?: return
    if (item.type == "live") {
      freezeThen {
      val frame = heldFrame
      play(item, queue)
      heldFrame = frame
      recovering = frame != null
      }
    } else play(item, queue)
  }

  /**
   * Writes the current position, duration and ended flag; does nothing without an item or player.
   */
  fun save() {
    if (previewOnly) return
    current?.let { item ->
      player?.let { p ->
        library.savePosition(item, p.currentPosition, p.duration, p.playbackState == Player.STATE_ENDED, nextEpisode)
      }
    }
  }

  /**
   * Releases the player but keeps current, queue and episodes; the position and whether playback
   * was wanted (and not ended) are kept for resume().
   */
  fun suspendPlayback() {
    heldFrame = null
    recovering = false
    generation++
    failureEpoch = -1L
    smartFrameLabel = null
    smartStatus = ""
    cancelRecovery()
    channelTask?.let(handler::removeCallbacks)
    channelTask = null
    channelCursor = null
    save()
    player?.let { p ->
      stoppedPosition = p.currentPosition
      shouldResume = p.playWhenReady && p.playbackState != Player.STATE_ENDED
      p.release()
    }
    player = null
    playRequested = false
    playing = false
    seekable = false
    pauseAllowed = false
    buffering = false
    switching = false
  }

  /**
   * Only rebuilds when no player exists. play() sets shouldResume to true, so the saved value is
   * restored after it; non-live items seek to stoppedPosition, overriding the library position.
   */
  fun resume() {
    if (!PlaybackVisibility.foreground) return
    val item = current ?: return
    if (player != null) return
    val position = stoppedPosition
    val resume = shouldResume
    play(item, queue)
    if (item.type != "live") player?.seekTo(position)
    player?.playWhenReady = resume
    shouldResume = resume
  }

  /**
   * Ends the session fully: unlike suspendPlayback, it also forgets current, the previous channel,
   * the queue and episodes.
   */
  fun stop() {
    heldFrame = null
    recovering = false
    generation++
    failureEpoch = -1L
    smartFrameLabel = null
    smartStatus = ""
    cancelRecovery()
    channelTask?.let(handler::removeCallbacks)
    channelTask = null
    channelCursor = null
    save()
    episodes = emptyList()
    nextEpisode = null
    shouldResume = false
    player?.release()
    player = null
    playRequested = false
    playing = false
    seekable = false
    pauseAllowed = false
    current = null
    previousChannel = null
    queue = emptyList()
    buffering = false
    switching = false
    error = ""
  }
}
