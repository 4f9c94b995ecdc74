/*
 * Shows today's event list on a TV page. DailySignalCatalog is built off the main thread from the
 * channels the session may see, the category names, the current day and the query, and its ordered
 * items are drawn as focusable rows. Each row reports focus up into focusedId, which drives a
 * one-second debounced preview, and a click opens the item. While the page is active the day is
 * re-read every 30 seconds, which rebuilds the catalog. Once a catalog exists, a restore pass
 * scrolls to restoreId, focuses it and reports the outcome through restored.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Dual-source "Eventos de hoy": today's dated signals plus channels in
 * event folders.
 */
@Composable
fun DailyEvents(
    repo: AuraRepository,
    channels: List<AuraCatalog.Item>,
    names: Map<String, String>,
    query: String,
    modifier: Modifier,
    scroll: LazyListState,
    playingId: String?,
    restoreId: String?,
    restored: (Boolean) -> Unit,
    autoplayAllowed: Boolean,
    preview: (AuraCatalog.Item) -> Unit,
    open: (AuraCatalog.Item) -> Unit,
) {
    val active = LocalPageActive.current
    // Held as state so that a changed day re-keys produceState below and rebuilds the catalog.
    var day by remember { mutableStateOf(ArenaData.today()) }
    val requester = remember { FocusRequester() }
    var focusedId by remember { mutableStateOf<String?>(null) }
    // 1s debounce: only the sustained-focus channel
    // previews, so DPAD passing through rows never autoplays.
    val currentPlaying = rememberUpdatedState(playingId)
    // These three are read through State so that the check after the delay sees the newest playing
    // id, autoplay flag and callback without restarting the timer.
    val mayPreview = rememberUpdatedState(autoplayAllowed)
    val previewLatest = rememberUpdatedState(preview)
    // A new focusedId cancels the pending delay and starts it again. If focus rests on A for 0.4s
    // and then moves to B, A never previews and B previews 1s after it gained focus.
    LaunchedEffect(focusedId, active, autoplayAllowed) {
        val focused = focusedId ?: return@LaunchedEffect
        if (!active || !autoplayAllowed) return@LaunchedEffect
        delay(1_000)
        // Everything is re-checked after the wait. The app must still be in the foreground, and
        // the focused channel must not already be the one playing, since preview would otherwise
        // restart it.
        if (
            PlaybackVisibility.foreground &&
            mayPreview.value &&
            focusedId == focused &&
            focused != currentPlaying.value
        ) {
            channels.firstOrNull { it.id == focused }?.let(previewLatest.value)
        }
    }
    // The loop reads the captured active value, so it runs until a change in active cancels and
    // restarts this effect.
    LaunchedEffect(active) {
        while (active) {
            day = ArenaData.today()
            kotlinx.coroutines.delay(30_000)
        }
    }
    // The initial value is null, so AuraLoading shows until the first catalog is ready. Only
    // channels that AdultAccess allows for the session reach the catalog.
    val catalogState = produceState<DailySignalCatalog?>(null, channels, names, query, day) {
        value = withContext(Dispatchers.Default) {
            DailySignalCatalog(
                channels.filter { AdultAccess.allowed(repo.session, it) },
                names,
                day,
                query,
            )
        }
    }
    val catalog = catalogState.value
    // Runs again when the catalog arrives, because restoreId may only match once ordered has been
    // built. An id that is not in the list reports restored(false) and stops.
    LaunchedEffect(catalog, restoreId, active) {
        if (!active || restoreId == null) return@LaunchedEffect
        val current = catalog ?: return@LaunchedEffect
        val index = current.ordered.indexOfFirst { it.id == restoreId }
        if (index < 0) {
            restored(false); return@LaunchedEffect
        }
        // A row that is already visible is not scrolled to, so the list does not jump.
        if (!scroll.layoutInfo.visibleItemsInfo.any { it.index == index })
            scroll.scrollToItem(index)
        // Two frames give the lazy list time to compose and lay out the target row, so its
        // focusRequester is attached before requestFocus. Calling it on a requester with no
        // attached node throws, and runCatching absorbs that.
        withFrameNanos {}
        withFrameNanos {}
        runCatching { requester.requestFocus() }
        restored(true)
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Txt("Eventos de hoy", 16, bold = true)
        Txt(
            "Hora local de la TV · $day",
            10,
            Color.White.copy(alpha = .7f),
        )
        Txt(
            "En vivo primero · luego por horario · horas sin zona: según la lista",
            9,
            Color.White.copy(alpha = .6f),
            maxLines = 2,
        )
        // The heading and the empty message appear above the list, and the list itself is still
        // composed below them.
        if (catalog == null) AuraLoading()
        else if (catalog.today.isEmpty() && catalog.other.isEmpty())
            Txt(
                "No hay señales con fecha de hoy ni canales en carpetas de Eventos en esta lista.",
                11, Color.White.copy(alpha = .75f))
        AuraLazyColumn(
            Modifier.weight(1f),
            state = scroll,
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Lazy list keys must be unique, so the ids in ordered must be distinct.
            catalog?.let { data ->
                items(
                    data.ordered.size,
                    key = { "signal:${data.ordered[it].id}" },
                ) { index ->
                    val item = data.ordered[index]
                    // getValue throws if an id is missing, so schedule needs an entry for every id
                    // in ordered.
                    val schedule = data.schedule.getValue(item.id)
                    val category = names[item.category].orEmpty()
                    DailySignalRow(
                        item, schedule, category, playingId == item.id,
                        Modifier.then(if (restoreId == item.id) Modifier.focusRequester(requester) else Modifier),
                        onFocusChange = { focused ->
                            if (focused) focusedId = item.id
                            else if (focusedId == item.id) focusedId = null
                        },
                    ) { open(item) }
                }
            }
        }
    }
}

/**
 * Draws one row: the time and an optional live badge, the logo, the cleaned title and category,
 * and a quality badge. Focus is tracked locally for styling and also passed up through
 * onFocusChange.
 */
@Composable
private fun DailySignalRow(
    item: AuraCatalog.Item,
    schedule: DailyEventSchedule,
    category: String,
    playing: Boolean,
    modifier: Modifier,
    onFocusChange: (Boolean) -> Unit,
    onPlay: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged sits before clickable in the chain, so it sees the focus target that
    // clickable adds.
    Row(
        modifier.fillMaxWidth().heightIn(min = 58.dp)
            .onFocusChanged {
                focused = it.isFocused
                onFocusChange(it.isFocused)
            }.clip(RoundedCornerShape(10.dp))
            .background(Color.Black.copy(if (focused) .48f else .25f))
            .focusLight(focused || playing).clickable(onClick = onPlay)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.width(56.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Txt(schedule.time, 11, bold = true, maxLines = 2)
            if (schedule.live)
                Txt(
                    "EN VIVO", 9, Color(0xFF7FE0A0),
                    bold = true)
        }
        ChannelLogo(item, Modifier.size(32.dp))
        Column(Modifier.weight(1f)) {
            Txt(
                ChannelNames.clean(item.title), 12,
                bold = true, maxLines = 2)
            Txt(
                category, 9, Color.White.copy(alpha = .7f), maxLines = 1)
        }
        val quality = LiveFolderPolicy.quality(item.title)!!
        // The badge is drawn only when the quality text is not blank.
        if (quality.isNotBlank())
            Txt(
                quality, 9, bold = true)
    }
}
