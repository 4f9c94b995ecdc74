package com.sysalin.tv.aura

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Moves focus to the play control once the chrome holding it is composed. */
internal fun focusPlay(scope: CoroutineScope, playFocus: FocusRequester) {
    scope.launch {
        delay(50)
        runCatching { playFocus.requestFocus() }
    }
}

internal fun fullPlayerFocusPlay(scope: CoroutineScope, playFocus: FocusRequester) = focusPlay(scope, playFocus)

/** Opens the channel overlay of a live channel, scrolled to the playing one, and focuses it. */
internal fun fullPlayerShowChannels(
    current: AuraCatalog.Item?,
    scope: CoroutineScope,
    channels: MutableState<Boolean>,
    chrome: MutableState<Boolean>,
    engine: AuraEngine,
    channelScroll: LazyListState,
    channelFocus: FocusRequester,
) {
    if (current?.type != "live" || engine.channelItems.isEmpty()) return
    chrome.value = false
    channels.value = true
    scope.launch {
        channelScroll.scrollToItem(engine.channelItems.indexOfFirst { it.id == current.id }.coerceAtLeast(0))
        delay(50)
        runCatching { channelFocus.requestFocus() }
    }
}

/**
 * The full player: the picture, the video's keys (FullPlayerChannelKeyHandler,
 * FullPlayerNavigationKeyHandler, ↑↓ through AuraActivity.playerArrow), the channel overlay and the
 * chrome with play/pause. BACK closes an overlay first, then the full player. [over] (the movie-end screen) is
 * drawn on top, inside the player's focus group, so it can take focus.
 */
@Composable
internal fun FullPlayer(activity: AuraActivity, engine: AuraEngine, full: MutableState<Boolean>, repo: AuraRepository, over: @Composable () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val current = engine.current
    val videoFocused = remember { mutableStateOf(false) }
    val channels = remember { mutableStateOf(false) }
    val chrome = remember { mutableStateOf(false) }
    val extra = remember { mutableStateOf("") }
    val trackMenu = remember { mutableStateOf<Int?>(null) }
    val playerOptions = remember { mutableStateOf(false) }
    val signals = remember { mutableStateOf(false) }
    val interaction = remember { mutableIntStateOf(0) }
    val channelScroll = rememberLazyListState()
    val channelFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    val videoFocus = remember { FocusRequester() }
    val navigation = FullPlayerNavigationKeyHandler(current, engine, videoFocused, interaction, channels, extra, trackMenu, playerOptions, signals, scope, chrome, channelScroll, channelFocus, playFocus)
    val channelKeys = FullPlayerChannelKeyHandler(current, engine, videoFocused, signals, channels, extra, trackMenu, interaction, chrome, scope, playFocus)
    DisposableEffect(engine, current) {
        // ↑↓ reach the activity before Compose: the video's vertical rules run there.
        activity.playerArrow = { code ->
            videoFocused.value && navigation(androidx.compose.ui.input.key.KeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_DOWN, code)))
        }
        PlayerArrowDisposer(activity)
    }
    // Holding OK opens the track menu that "Mantener OK · reproductor" names.
    DisposableEffect(engine) {
        activity.longOk = { trackMenu.value = longOkTrackType(engine.library) }
        LongOkDisposer(activity)
    }
    // Movies and episodes keep their position every 10 s, for resuming later.
    LaunchedEffect(engine) { engine.autoSave() }
    val seekAt = remember { mutableLongStateOf(-1L) }
    LaunchedEffect(seekAt.longValue) { if (seekAt.longValue >= 0) { delay(3_000); seekAt.longValue = -1L } }
    LaunchedEffect(Unit) { runCatching { videoFocus.requestFocus() } }
    // The chrome hides after 5 s without a key.
    LaunchedEffect(chrome.value, interaction.intValue) {
        if (chrome.value) { delay(5_000); chrome.value = false; runCatching { videoFocus.requestFocus() } }
    }
    androidx.activity.compose.BackHandler(channels.value || chrome.value) {
        channels.value = false
        chrome.value = false
        runCatching { videoFocus.requestFocus() }
    }
    // Focus stays in the player: the page behind it takes none (the ends of the channel overlay or the chrome).
    // Any key keeps the chrome up another 5 s.
    Box(Modifier.fillMaxSize().background(Color.Black).focusProperties { onExit = { cancelFocusChange() } }.focusGroup().onPreviewKeyEvent { interaction.intValue++; false }) {
        PlayerSurface(engine, true)
        Box(
            Modifier.fillMaxSize()
                .focusRequester(videoFocus)
                .onFocusChanged { videoFocused.value = it.isFocused }
                .onKeyEvent { event ->
                    (navigation(event) || channelKeys(event)).also { handled ->
                        // A seek shows the scene strip at the new position for 3 s.
                        if (handled && current?.type != "live" && event.key in listOf(Key.DirectionLeft, Key.DirectionRight)) seekAt.longValue = engine.player?.currentPosition ?: -1L
                    }
                }
                .focusable()
        )
        if (channels.value) {
            val list = engine.channelItems
            val playing = current ?: list.first()
            LazyRow(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp)
                    // Down leaves the overlay through the video, so focus never falls on the page behind.
                    .onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown) runCatching { videoFocus.requestFocus() }; false }
                    .onPreviewKeyEvent(FullPlayerKeyListener(channels, chrome, scope, playFocus)),
                channelScroll,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(list.size) { i -> ChannelItemContent(list, playing, channelFocus, engine).Content(this, i) }
            }
        }
        if (current != null && current.type != "live") {
            val number = engine.episodeItems.filter { it.season == current.season }.indexOfFirst { it.id == current.id } + 1
            SeekSceneStrip(repo, current, engine.player?.currentMediaItem?.localConfiguration?.uri?.toString(), seekAt.longValue, engine.player, number.takeIf { it > 0 })
        }
        if (chrome.value) {
            Row(Modifier.align(Alignment.BottomCenter).padding(32.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Chip(if (engine.playing) "Pausar" else "Reproducir", true, Modifier.focusRequester(playFocus)) { engine.togglePlayback(); interaction.intValue++ }
                playerTools.forEach { tool -> Chip(tool) { extra.value = tool } }
                Chip("Audio") { trackMenu.value = C.TRACK_TYPE_AUDIO }
                Chip("Subtítulos") { trackMenu.value = C.TRACK_TYPE_TEXT }
                Chip("Opciones") { playerOptions.value = true }
                current?.let { Txt(it.title, 16, bold = true, maxLines = 1) }
            }
        }
        if (extra.value.isNotEmpty()) PlayerToolsSheet(engine, repo, engine.library, extra) { item, list -> engine.play(item, list, episodeSequence = if (item.type == "episode") list else emptyList()) }
        trackMenu.value?.let { PlayerTrackMenu(engine, engine.library, trackMenu) }
        if (playerOptions.value) PlayerOptions(engine, engine.library, repo.session, playerOptions)
        over()
    }
}
