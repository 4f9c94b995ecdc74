/*
 * Builds the sports screen: a sport column, a middle agenda of matches and a right panel. The
 * agenda is filtered by tab, sport, league, search and schedule policy. The right panel shows
 * either the live channels of the current account or the picked match with the signals found for
 * it across every account source. State lives in holders remembered here and in the ArenaUiState
 * passed in. Effects load cached and then backend agendas every 30 seconds and load followed and
 * visible teams, at most three loads at a time each. Signal candidates are rebuilt whenever the
 * match, the signal search, the sources or the confirmations change.
 */
package com.sysalin.tv.aura

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tabs are compared as plain strings everywhere below (for example ui.tab == "Mis equipos") and
 * the tab is passed as is to ArenaSchedulePolicy, so a renamed label must match every comparison.
 */
private val arenaTabs = listOf("Hoy", "Próximos", "En vivo", "Mis equipos")
/**
 * Blank event that fills playingDetails before any signal plays, so that state never needs to be
 * nullable.
 */
private val noEvent = ArenaEvent("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", emptyList())

/** Followed team ids, kept as a JSON array in the account's options. */
private fun followedTeams(library: AuraLibrary): Set<String> =
    runCatching { JSONArray(library.option("arena:following", "[]")).let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } }.getOrDefault(emptySet())

/**
 * The "Deportes" route (brand ARENA): the sports and "Mis equipos" on the left; the tabs, the search
 * box, the league picker and the agenda of the chosen days in the middle; on the right today's
 * events of the list or, once a match is picked, its preview and the signals of every saved account.
 */
@Composable
internal fun AuraArena(
    activity: AuraActivity,
    engine: AuraEngine,
    repo: AuraRepository,
    library: AuraLibrary,
    ui: ArenaUiState,
    mini: MutableState<Boolean>,
    full: MutableState<Boolean>,
    fullSource: MutableState<ArenaSource?>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snapshots = remember { mutableStateOf<List<ArenaSnapshot>>(emptyList()) }
    val leagueCatalog = remember { mutableStateOf<List<ArenaLeague>>(emptyList()) }
    val showSignals = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Bumping it restarts both the agenda loop and the followed-teams load, since both effects are
    // keyed on it.
    val reload = remember { mutableIntStateOf(0) }
    // Each semaphore allows three concurrent loads, one for agenda days and one for team lookups.
    // Both are remembered, so the limit holds across effect restarts.
    val agendaLoads = remember { Semaphore(3) }
    val teamLoads = remember { Semaphore(3) }
    // Read from the options once per composition entry; the follow chips later update both this
    // state and the stored option.
    val following = remember { mutableStateOf(followedTeams(library)) }
    val teamRows = remember { mutableStateOf<Map<String, ArenaTeam>>(emptyMap()) }
    val teamFailed = remember { mutableStateOf(false) }
    val picker = remember { mutableStateOf(false) }
    val sportsSheet = remember { mutableStateOf(false) }
    // The first source is the current account on the shell's engine and is not owned, so ON_STOP
    // never stops it. arenaFull also reads channels from it.
    val sources = remember { mutableStateOf(listOf(ArenaSource(repo, library, engine, owned = false))) }
    val signalCandidates = remember { mutableStateOf<List<ArenaSignal>>(emptyList()) }
    val playingSignal = remember { mutableStateOf<ArenaSignal?>(null) }
    // Id of the match the playing signal was picked for. The player and the "Ver partido" chip
    // appear only in that match's panel.
    val playingEvent = remember { mutableStateOf("") }
    val playingDetails = remember { mutableStateOf(noEvent) }
    // One-shot request flag; the effect below resets it as soon as it sees it set.
    val channelFullscreen = remember { mutableStateOf(false) }
    val focusedSignal = remember { mutableStateOf<String?>(null) }
    val signalQuery = remember { mutableStateOf("") }
    val showAll = remember { mutableStateOf(false) }
    val focusedMatchId = remember { mutableStateOf("") }
    // Bumped after each confirmation change. It is a key of the candidates effect and is read
    // inside the confirmation chip, so both refresh.
    val confirmRevision = remember { mutableIntStateOf(0) }
    val expandFocus = remember { FocusRequester() }
    val signalReturnFocus = remember { FocusRequester() }
    val matchFocus = remember { FocusRequester() }
    val confirmations = remember { ArenaConfirmations(library) }
    val search = ui.query.isNotBlank()
    // The day window depends on the tab and on whether a search is typed. It is a key of the
    // agenda loop, so changing either one restarts the loop.
    val days = ArenaData.window(ui.tab, search)

    // The other saved accounts join as sources with engines of their own; leaving closes them all.
    LaunchedEffect(Unit) { sources.value = sources.value + arenaPartners(context, SecureLogin(context), repo.session.service) }
    DisposableEffect(Unit) { ArenaSourcesDisposable(sources) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Only owned sources, the partner accounts, are stopped on ON_STOP; the shell's engine keeps
    // playing.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) sources.value.filter { it.owned }.forEach { it.engine.stop() }
        }
        lifecycle.addObserver(observer)
        ArenaLifecycleDisposable(lifecycle, observer)
    }
    // Media keys go to the engine of the signal playing; leaving gives them back to the shell's.
    val playingEngine = playingSignal.value?.source?.engine ?: engine
    // Keyed on the engine, so picking a signal from another account re-registers the media action
    // for it. The disposal is given the shell's engine.
    DisposableEffect(playingEngine) {
        activity.mediaAction = ArenaMediaAction(playingEngine)
        ArenaMediaActionDisposable(activity, engine)
    }
    // Cached days first, then the backend, again while the page stays open.
    LaunchedEffect(ui.sport, days, reload.intValue) {
        loadArenaDays(days, context, ui, snapshots)
        while (true) {
            // error is cleared before each pass and handed to loadArenaAgendas. loading goes false
            // only after the first backend pass, so "Buscando partidos…" covers that first wait.
            error.value = null
            loadArenaAgendas(days, agendaLoads, context, ui, reload, snapshots, error)
            loading.value = false
            // Backend passes repeat every 30 000 ms, that is 30 s, until the effect is cancelled.
            delay(30_000)
        }
    }
    // A failed league lookup leaves the catalog empty; the league chip then falls back to "Liga".
    LaunchedEffect(ui.sport) { leagueCatalog.value = runCatching { ArenaData.leagues(ui.sport) }.getOrDefault(emptyList()) }
    LaunchedEffect(following.value, reload.intValue) {
        // Cleared before each attempt, so the retry chip and its message hide while the teams load
        // again.
        teamFailed.value = false
        loadFollowingTeams(following, teamLoads, context, reload, teamFailed, teamRows)
    }

    val today = ArenaData.today()
    val now = System.currentTimeMillis()
    // Events from the day snapshots come before those from team lookups, and distinctBy keeps the
    // first copy of each id, so a snapshot's version of a match wins.
    val all = (snapshots.value.flatMap { it.events } + teamRows.value.values.flatMap { it.events }).distinctBy { it.id }
    // Computed on the Default dispatcher and keyed by "_event_id". It is recomputed only when
    // snapshots change, and it starts out empty.
    val rows by produceState(emptyMap<String, JSONObject>(), snapshots.value) {
        value = withContext(Dispatchers.Default) { days.flatMap { eventRows(snapshots.value, it) }.associateBy { it.optString("_event_id") } }
    }
    // Until rows are ready, or for an event that came only from a team lookup, the state, score
    // and label are built from the event itself.
    fun row(e: ArenaEvent) = rows[e.id] ?: JSONObject().put("_state", e.state).put("_score", e.score(false)).put("_label", e.liveLabel(false))
    val order = AgendaEventOrder()
    val events = all
        .filter { ui.tab == "Mis equipos" || it.sport == ui.sport }
        .filter { ui.league.isBlank() || it.leagueId == ui.league }
        .filter { ArenaPolicy.matches(it.index, ui.query) }
        .filter {
            // The followed flag is true when either side of the match is followed. The flag for a
            // known time is true when the timestamp is above zero.
            ArenaSchedulePolicy.accepts(
                ui.tab, it.localDay(), today, it.timestamp, now, it.state,
                it.homeId in following.value || it.awayId in following.value, it.timestamp > 0, it.date.isNotBlank(), search,
            )
        }
        .sortedBy { it.timestamp }.sortedWith(Comparator { a, b -> order.compare(row(a), row(b)) })
    // Only the first 20 agenda events are looked up, which gives at most 40 ids after blank ids
    // and duplicates are dropped.
    val teamIds = events.take(20).flatMap { listOf(it.homeId, it.awayId) }.filter { it.isNotBlank() }.distinct()
    LaunchedEffect(teamIds) { loadVisibleTeams(teamIds, teamRows, teamLoads, context) }
    // ui.selected survives while the panel is hidden; selected is non-null only while showSignals
    // is true.
    val selected = all.firstOrNull { it.id == ui.selected }?.takeIf { showSignals.value }

    // The signal index of each source is built for the day of the match picked.
    LaunchedEffect(selected?.localDay(), sources.value) { selected?.let { loadArenaSources(this, sources, it.localDay()) } }
    // Keying on each source's loading flag rebuilds the list as every partner source finishes
    // loading. Priority signals come first, and distinctBy keeps a signal seen in both lists at
    // its priority place.
    LaunchedEffect(selected, signalQuery.value, showAll.value, sources.value, sources.value.map { it.loading }, confirmRevision.intValue) {
        signalCandidates.value = selected?.let { event ->
            withContext(Dispatchers.Default) {
                (arenaSignalsPriority(event, confirmations, emptyMap(), sources, signalQuery, showAll) +
                    arenaSignalsRemaining(event, confirmations, emptyMap(), sources, signalQuery, showAll)).distinctBy { it.key }
            }
        }.orEmpty()
    }
    // A signal goes full screen in the shell's player, on the engine of its account.
    LaunchedEffect(channelFullscreen.value) {
        if (channelFullscreen.value) {
            // The flag is consumed at once so a later tap can request full screen again.
            channelFullscreen.value = false
            // The reference comparison sets fullSource only for a signal on another account's
            // engine; a signal on the shell's engine leaves it null.
            fullSource.value = playingSignal.value?.source?.takeIf { it.engine !== engine }
            full.value = true
        }
    }
    // Back from full screen, focus returns to the signal playing.
    val wasFull = remember { mutableStateOf(false) }
    LaunchedEffect(full.value) {
        // Acts only when full screen closes. Waiting one frame lets the signal row compose again
        // before focus is requested, and runCatching absorbs the throw from a requester that is
        // not attached.
        if (wasFull.value && !full.value) { withFrameNanos { }; runCatching { signalReturnFocus.requestFocus() } }
        wasFull.value = full.value
    }
    // The full player closes first; the match panel hands focus to its match's row as it closes.
    BackHandler(showSignals.value && !full.value) { runCatching { matchFocus.requestFocus() }; showSignals.value = false }
    // While the panel shows, BACK closes it rather than folding its signal list.
    if (showSignals.value && !full.value) NativeBackPriority()

    Box(Modifier.fillMaxSize()) {
        AuraSportsBackdrop()
        Row(Modifier.fillMaxSize().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            val sports = remember { ArenaData.sports.entries.toList() }
            val sportRow = ArenaItemContent(sports, ui, leagueCatalog, snapshots, showSignals)
            // The column's scroll state lives in ui, so its position outlasts this composition.
            AuraLazyColumn(Modifier.width(180.dp).fillMaxHeight(), state = ui.scroll, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                items(sports.size) { sportRow(this, it) }
                // This tab also lifts the sport filter on events, so followed teams of every sport
                // appear.
                item { AuraSection("Mis equipos", ui.tab == "Mis equipos") { ui.tab = "Mis equipos" } }
            }
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    arenaTabs.forEach { tab -> ArenaFilterTab(tab, ui.tab == tab) { ui.tab = tab } }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    ArenaSearchField(ui.query, { ui.query = it }, Modifier.weight(1f))
                    val league = leagueCatalog.value.firstOrNull { it.id == ui.league }?.name ?: "Liga"
                    Chip(if (ui.league.isBlank()) "Todas las ligas ▾" else "$league ▾", ui.league.isNotBlank()) { picker.value = true }
                    // A sport id missing from ArenaData.sports gives an empty name to
                    // CategoryArtPolicy.sport.
                    ArtworkSportButton("Más deportes ▾", CategoryArtPolicy.sport(ArenaData.sports[ui.sport].orEmpty()), false) { sportsSheet.value = true }
                }
                // Retry bumps reload, which restarts both the followed-teams load and the agenda
                // loop.
                if (ui.tab == "Mis equipos") FollowedTeams(following.value, teamRows.value, teamFailed.value) { reload.intValue++ }
                // The first matching case wins: events, then loading, then error. With no teams
                // followed the message is null because FollowedTeams already explains it.
                val empty = when {
                    events.isNotEmpty() -> null
                    loading.value -> "Buscando partidos…"
                    error.value != null -> error.value
                    ui.tab == "Mis equipos" && following.value.isEmpty() -> null
                    ui.tab == "Mis equipos" -> "No hay partidos publicados para tus equipos en la agenda consultada."
                    ui.tab == "Próximos" -> "No hay próximos partidos publicados para estos filtros en los siguientes 7 días."
                    else -> "No hay eventos para este filtro. Prueba Hoy, otra liga o busca un equipo."
                }
                empty?.let { Txt(it, 12, Muted) }
                // D-pad Right on the match playing goes to its "Ver partido".
                BoxWithConstraints(Modifier.weight(1f)) {
                    // Remembered once with the state holders themselves, so the shortcut reads
                    // their current values at each key press.
                    val shortcut = remember { ArenaKeyShortcut(this, focusedMatchId, playingEvent, playingSignal, expandFocus) }
                    // onPreviewKeyEvent sees keys before the focused row handles them.
                    AuraLazyColumn(Modifier.fillMaxSize().onPreviewKeyEvent(shortcut), state = rememberLazyListState(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        items(events.size, key = { events[it].id }) { index ->
                            val event = events[index]
                            // matchFocus is attached only to the selected match's row; that row is
                            // where BACK sends focus when the panel closes.
                            ArenaMatchRow(event, row(event), teamRows.value, event.id == ui.selected && showSignals.value, event.id == playingEvent.value, focusedMatchId, if (event.id == ui.selected) Modifier.focusRequester(matchFocus) else Modifier) {
                                ui.selected = event.id
                                // The panel is hidden and revealSignals is given the flag, so
                                // picking another match goes through the hidden state instead of
                                // swapping the panel in place.
                                showSignals.value = false
                                scope.launch { revealSignals(showSignals) }
                            }
                        }
                    }
                }
            }
            Column(Modifier.width(300.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (selected == null) {
                    // Channels come from the first source, the current account. A failure gives an
                    // empty list, and the load reruns only when repo changes.
                    val channels by produceState(emptyList<AuraCatalog.Item>(), repo) { value = runCatching { arenaFull(sources.value.first()) }.getOrDefault(emptyList()) }
                    DailyEvents(
                        repo, channels, repo.cachedCategoryNames("live"), ui.query, Modifier.fillMaxSize(), remember { androidx.compose.foundation.lazy.LazyListState() },
                        engine.current?.id, null, {}, true,
                        preview = { engine.play(it, channels); mini.value = true },
                    ) { item -> if (engine.current?.id == item.id) full.value = true else { engine.play(item, channels); mini.value = true } }
                } else {
                    // rememberUpdatedState lets the disposable call the latest lambda. For
                    // example, with something playing, true hides the mini player and false shows
                    // it again.
                    val preview = rememberUpdatedState<(Boolean) -> Unit> { shown -> mini.value = !shown && engine.current != null }
                    DisposableEffect(Unit) { preview.value(true); ArenaPreviewDisposable(preview) }
                    Layout(
                        content = {
                            val signal = playingSignal.value
                            Box(Modifier.background(Color.Black)) {
                                // The live player appears only when the playing signal belongs to
                                // this match; otherwise the match image fills the box.
                                if (signal != null && playingEvent.value == selected.id) PlayerSurface(signal.source.engine, false)
                                else AsyncImage(selected.image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            }
                            ArenaMatchDetails(selected, row(selected))
                        },
                        modifier = Modifier.fillMaxWidth().height(236.dp),
                        measurePolicy = ArenaPreviewMeasurePolicy,
                    )
                    val signal = playingSignal.value?.takeIf { playingEvent.value == selected.id }
                    AuraLazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        if (signal != null) item {
                            Chip("Ver partido", modifier = Modifier.focusRequester(expandFocus)) { channelFullscreen.value = true }
                        }
                        if (signal != null) item {
                            // Reading the counter here makes this item recompose after each save
                            // or remove, so confirmed is read again.
                            confirmRevision.intValue
                            val confirmed = confirmations.confirmed(selected, signal)
                            Chip(if (confirmed) "Quitar confirmación" else "✓ Es este partido", confirmed) {
                                if (confirmed) confirmations.remove(selected, signal) else confirmations.save(selected, signal)
                                confirmRevision.intValue++
                            }
                        }
                        // A team with a blank id gets no follow chip.
                        listOf(selected.homeId to selected.home, selected.awayId to selected.away).filter { it.first.isNotBlank() }.forEach { (id, name) ->
                            item {
                                Chip("♥ $name", id in following.value) {
                                    // The set is updated in memory, then stored as a JSON array
                                    // under the same option that followedTeams reads. The new set
                                    // also restarts the followed-teams load.
                                    following.value = if (id in following.value) following.value - id else following.value + id
                                    library.setOption("arena:following", JSONArray(following.value.toList()).toString())
                                }
                            }
                        }
                        item { Chip("Todos los canales", showAll.value) { showAll.value = !showAll.value } }
                    }
                    val candidates = signalCandidates.value
                    when {
                        // The loading text shows only while nothing has been found yet; candidates
                        // found early show at once.
                        sources.value.any { it.loading } && candidates.isEmpty() -> Txt("Cargando tus canales…", 11, Muted)
                        candidates.isEmpty() -> Txt("No hay coincidencias. Prueba Todos los canales o busca el nombre de la señal.", 11, Muted)
                    }
                    val content = ArenaIndexedItemContent(
                        candidates, confirmations, selected, signalReturnFocus, sources, signalCandidates, playingSignal, focusedSignal,
                        playingEvent, channelFullscreen, playingDetails,
                    )
                    AuraLazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        item { AuraSearchField(signalQuery.value, { signalQuery.value = it }, "Buscar señal por nombre", Modifier.fillMaxWidth()) }
                        // Keys come from each signal's key, which distinctBy in the candidates
                        // effect keeps unique.
                        items(candidates.size, key = ArenaItemKey({ _, s -> (s as ArenaSignal).key }, candidates), contentType = ArenaIndexedContentType(candidates)) {
                            Column { content(this@items, it) }
                        }
                    }
                }
            }
        }
        if (picker.value) ArenaLeaguePicker(ui.sport, ui.league, close = { picker.value = false }) { league ->
            ui.league = league.id
            // The picked league is merged into the catalog, so the chip can show its name even
            // when the sport's lookup did not list it.
            leagueCatalog.value = (leagueCatalog.value + league).distinctBy { it.id }
            picker.value = false
        }
        if (sportsSheet.value) ArtworkChoiceSheet("Elige tu deporte", ArenaData.sports.toList(), ui.sportsPicker, ui.sport, CategoryArtPolicy::sport, {}, { sportsSheet.value = false }) { sport ->
            ArenaSportSelected(ui, sport, leagueCatalog, snapshots, showSignals)()
            sportsSheet.value = false
        }
    }
}

/** One match of the agenda: league and state, both team plates and the score. */
@Composable
private fun ArenaMatchRow(
    event: ArenaEvent,
    row: JSONObject,
    teams: Map<String, ArenaTeam>,
    selected: Boolean,
    playing: Boolean,
    focusedMatchId: MutableState<String>,
    modifier: Modifier,
    open: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    Column(
        modifier.fillMaxWidth().clip(Round)
            .background(if (focused.value) Color.White.copy(alpha = .16f) else Panel.copy(alpha = .78f))
            .onFocusChanged {
                focused.value = it.isFocused
                // Only a focus gain writes the id; losing focus leaves the last focused match for
                // the key shortcut.
                if (it.isFocused) focusedMatchId.value = event.id
            }
            .focusLight(focused.value || selected)
            .clickable(onClick = open)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Only the state "in" counts as live, which colours the info line gold.
        val live = event.state == "in"
        Txt("${event.time()} · ${event.league} · ${row.optString("_label")}", 10, if (live) Gold else Muted, maxLines = 1)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A looked-up team's badge wins over the logo that came with the event.
            ArenaJerseyRow(event.home, teams[event.homeId]?.badge ?: event.homeLogo, Modifier.weight(1f).height(36.dp))
            // The score turns gold on the match whose signal is playing.
            Txt(row.optString("_score"), 15, if (playing) Gold else Color.White, Modifier.width(64.dp), bold = true, center = true)
            ArenaJerseyRow(event.away, teams[event.awayId]?.badge ?: event.awayLogo, Modifier.weight(1f).height(36.dp))
        }
    }
}

/** The match panel's text under the preview: league, the two names, score and state. */
@Composable
private fun ArenaMatchDetails(event: ArenaEvent, row: JSONObject) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Txt("${event.league} · ${event.time()}", 10, Muted, maxLines = 1)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            CountryTeamName(event.home, Modifier.weight(1f))
            Txt(row.optString("_score"), 14, bold = true)
            CountryTeamName(event.away, Modifier.weight(1f))
        }
        Txt(row.optString("_label"), 10, if (event.state == "in") Gold else Muted, maxLines = 1)
    }
}

/** "Mis equipos": the plates of the followed teams, or why there are none. */
@Composable
private fun FollowedTeams(ids: Set<String>, teams: Map<String, ArenaTeam>, failed: Boolean, retry: () -> Unit) {
    // Returns right after the hint, so nothing else in this block shows without followed teams.
    if (ids.isEmpty()) return Txt("Todavía no sigues equipos. Pulsa ♥ en un partido y elige a quién seguir.", 12, Muted)
    Txt("Mis equipos · elige para seguir o quitar", 11, Muted)
    AuraLazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A followed id whose team has not loaded yet gets no plate; each plate is keyed by its
        // team id.
        ids.forEach { id -> teams[id]?.let { team -> item(id) { ArenaJerseyRow(team.name, team.badge, Modifier.size(160.dp, 38.dp)) } } }
        if (failed) item { Chip("↻", onClick = retry) }
    }
    if (failed) Txt("No pudimos actualizar tus equipos. Pulsa ↻ para reintentar.", 11, Muted)
}

/** One signal of the match: logo, channel, its account and folder, and how it was found. */
@Composable
internal fun ArenaSignalRow(
    signal: ArenaSignal,
    confirmed: Boolean,
    active: Boolean,
    detailFocusRequester: FocusRequester?,
    onFocus: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    // Tracks this row's own focus for its colours; the caller also learns of every gain and loss
    // through onFocus.
    val focused = remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 46.dp)
            .then(if (detailFocusRequester != null) Modifier.focusRequester(detailFocusRequester) else Modifier)
            .onFocusChanged {
                focused.value = it.isFocused
                onFocus(it.isFocused)
            }
            .clip(Round)
            .background(if (focused.value) Color.White.copy(alpha = .16f) else Panel.copy(alpha = .78f))
            .focusLight(focused.value || active)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChannelLogo(signal.channel, Modifier.size(40.dp, 28.dp))
        Column(Modifier.weight(1f)) {
            Txt(LiveFolderPolicy.channel(signal.channel.title), 13, if (active) Gold else Color.White, bold = true, maxLines = 1)
            // Blank parts are dropped, so a signal without a country shows just its account label
            // and folder.
            Txt(listOf(signal.source.label, signal.folder, signal.country).filter { it.isNotBlank() }.joinToString(" · "), 10, Muted, maxLines = 1)
        }
        when {
            active -> Txt("EN VIVO", 9, Ink, Modifier.clip(Round).background(Gold).padding(horizontal = 5.dp, vertical = 2.dp), bold = true)
            confirmed -> Txt("Confirmada", 9, Gold, bold = true)
            signal.teamMatch -> Txt("Coinciden ambos equipos", 9, Muted, maxLines = 2, modifier = Modifier.width(70.dp))
            else -> Txt("Por verificar", 9, Muted)
        }
    }
}
