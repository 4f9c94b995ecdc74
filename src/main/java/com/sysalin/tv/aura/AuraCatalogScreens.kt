/*
 * Builds the catalog screens in Compose: a movies or series page with folder, sort and 2026
 * filters over a poster grid, a title's details with play, library and episode controls, an
 * actor's titles sheet, and the tiles used by shelves. Choices that must outlive a page (category,
 * sort, year flag, grid state, highlighted title) live in CatalogUiState, and the rest in
 * remembered state. Data comes from AuraRepository inside LaunchedEffect or produceState. Each
 * loader rethrows CancellationException so a changed key cancels cleanly, and turns any other
 * failure into a visible message. Focus is handed back through FocusMemory, whose catalog and last
 * requesters these screens set.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/** The sort choices of [CatalogUiState.sort], with their labels. */
internal val catalogSorts = listOf("Newest releases" to "Recientes", "A-Z" to "A–Z", "Added" to "Recién agregadas")

/** A title of the year or a folder named for it, for the "2026" filter. */
private val year2026 = Regex("\\b2026\\b")

/**
 * The "Películas" ([type] "movies") and "Series" ("series") pages: the visible folders, the sort
 * and "2026" chips, then the posters of the folder's titles, the cached shelf first.
 */
@Composable
internal fun AuraCatalogPage(type: String, ui: CatalogUiState, repo: AuraRepository, library: AuraLibrary, open: (AuraCatalog.Item) -> Unit, focus: FocusMemory = FocusMemory()) {
    // Read here because candidateEntries, used only by the 2026 filter, needs a Context.
    val context = LocalContext.current
    val folders = remember { mutableStateOf<List<AuraCatalog.Category>>(emptyList()) }
    // Starts from the folder stored in ui, so returning to the page reopens it; a blank string
    // means all folders.
    val category = remember { mutableStateOf(ui.category.value.orEmpty()) }
    val entries = remember { mutableStateOf<List<AuraCatalog.Item>>(emptyList()) }
    val message = remember { mutableStateOf("") }
    // Starts true so the first frame shows "Cargando catálogo…" rather than the empty-result
    // message.
    val loading = remember { mutableStateOf(true) }
    val sorting = remember { mutableStateOf(false) }
    // Keyed on type alone, so folders reload only when the page switches between movies and
    // series. On failure no folders are listed, only "Todas las categorías" remains, and the
    // exception's message is shown.
    LaunchedEffect(type) {
        folders.value = try { repo.categories(type) } catch (e: CancellationException) { throw e } catch (e: Exception) { message.value = e.message.orEmpty(); emptyList() }
    }
    // Reruns when the folder or the 2026 flag changes. Sort is not a key, so a new sort re-sorts
    // the loaded entries in produceState below without a reload.
    LaunchedEffect(category.value, ui.year2026.value) {
        // Writes the choice back to ui, with blank stored as null, so the next visit to the page
        // starts in this folder.
        ui.category.value = category.value.ifBlank { null }
        // Clearing first removes the old folder's posters at once, and it hands produceState a new
        // key.
        entries.value = emptyList()
        loading.value = true
        try {
            loadCatalogEntries(repo, type, ui, category, entries, ui.query, ui.sort)
            // A load that throws nothing but leaves entries empty is still shown as a failure to
            // consult the catalog.
            message.value = if (entries.value.isEmpty()) "No pudimos consultar el catálogo. Reintenta." else ""
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // A failure whose message is null falls back to the same retry text.
            message.value = e.message ?: "No pudimos consultar el catálogo. Reintenta."
        }
        // Reached after success or a caught failure. On cancellation it is skipped, but the next
        // run sets loading to true again anyway.
        loading.value = false
    }
    // The entries this composition saw (its key), not the live state: a reload clears it, and an equal list put back restarts nothing.
    val all = entries.value
    // Restarts, cancelling any sort in progress, whenever the entries snapshot, the sort, the year
    // flag or the folders change.
    val shown by produceState(emptyList<AuraCatalog.Item>(), all, ui.sort.value, ui.year2026.value, folders.value) {
        // The ids of folders whose name holds 2026 as a whole word. "Estrenos 2026" matches, but
        // "20261" does not, because of the \b boundaries.
        val yearFolders = folders.value.filter { year2026.containsMatchIn(it.name) }.map { it.id }.toSet()
        // candidateEntries gets a fresh state wrapping this run's snapshot, so it works on the
        // list this key was computed for.
        val base = if (ui.year2026.value) candidateEntries(mutableStateOf(all), yearFolders, year2026, type, context) else all
        // "A-Z" and "Added" go to repo.sortedCatalog with true and false. "Newest releases", or
        // any other value, goes to sortCatalogMatches.
        value = when (ui.sort.value) {
            "A-Z" -> repo.sortedCatalog(base, true)
            "Added" -> repo.sortedCatalog(base, false)
            else -> sortCatalogMatches(base, folders)
        }
        // The full list's first posters become the shelf shown first next time.
        if (!loading.value && !ui.year2026.value && value.isNotEmpty()) repo.rememberPreview(type, category.value, ui.sort.value, value)
    }
    // The folder list keeps a fixed 220dp; the filters and grid take the remaining width.
    Row(Modifier.fillMaxSize().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        AuraLazyColumn(Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            item { Chip("Todas las categorías", category.value.isBlank(), Modifier.fillMaxWidth()) { category.value = "" } }
            items(folders.value.size) { index ->
                val folder = folders.value[index]
                // Stores the folder's id, which is a key of the load effect, so its entries load.
                Chip(folder.name, folder.id == category.value, Modifier.fillMaxWidth()) { category.value = folder.id }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows the label of the current sort. A value missing from catalogSorts shows the
                // first label, so "Ordenar: Recientes" appears.
                Chip("Ordenar: " + (catalogSorts.firstOrNull { it.first == ui.sort.value } ?: catalogSorts.first()).second) { sorting.value = true }
                // Flipping the flag restarts both the load effect and produceState, since both are
                // keyed on it.
                Chip("2026", ui.year2026.value) { ui.year2026.value = !ui.year2026.value }
                // The loading text takes precedence, so a message from the previous load stays
                // hidden until this one ends.
                if (loading.value) Txt("Cargando catálogo…", 13, Muted)
                else if (message.value.isNotBlank()) Txt(message.value, 13, Muted)
            }
            // The grid state is kept in ui, so the scroll position survives leaving the page;
            // cells are at least 140dp wide.
            AuraLazyGrid(GridCells.Adaptive(140.dp), state = ui.grid, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                backItemsIndexed(shown) { index, _ ->
                    val highlighted = shown[index] == ui.highlighted.value
                    // Focus goes back to the highlighted title when the details or the player close; each
                    // tile has its own requester, so the one left behind does not clear the new one's.
                    val tile = remember { FocusRequester() }
                    // Only the highlighted tile carries the requester. Poster's trailing lambda
                    // stores the item it passes back as ui.highlighted.
                    Box(if (highlighted) Modifier.focusRequester(tile) else Modifier) { Poster(shown[index], library, open) { ui.highlighted.value = it } }
                    // onDispose clears focus.catalog only while it still holds this tile. A newly
                    // highlighted tile that has already registered keeps its entry.
                    if (highlighted) DisposableEffect(tile) { focus.catalog = tile; onDispose { if (focus.catalog === tile) focus.catalog = null } }
                }
            }
        }
    }
    // Picking a sort closes the sheet and stores the key, which restarts produceState with the new
    // order.
    if (sorting.value) ChoiceSheet("Ordenar catálogo", catalogSorts, { sorting.value = false }) { sorting.value = false; ui.sort.value = it }
}

/**
 * The details of a movie or series over the page: backdrop, poster, rating, metadata and plot,
 * play or resume, favourites and watched, a series' seasons and episodes, and the cast.
 */
@Composable
internal fun AuraTitleDetails(
    item: AuraCatalog.Item,
    repo: AuraRepository,
    library: AuraLibrary,
    engine: AuraEngine,
    playTitle: (AuraCatalog.Item) -> Unit,
    full: androidx.compose.runtime.MutableState<Boolean>,
    open: (AuraCatalog.Item) -> Unit = {},
    focus: FocusMemory = FocusMemory(),
) {
    // Scope tied to this composition; coroutines launched in it are cancelled when the details
    // leave.
    val scope = rememberCoroutineScope()
    // Keyed on item, so an error from the previous title is not carried over.
    val message = remember(item) { mutableStateOf("") }
    // Starts from an empty JSONObject, so the layout draws before the presentation arrives. A
    // failure keeps it empty and puts the message where the plot goes.
    val detail by produceState(JSONObject(), item) {
        value = try { repo.presentation(item) } catch (e: CancellationException) { throw e } catch (e: Exception) { message.value = e.message.orEmpty(); JSONObject() }
    }
    val actor = remember(item) { mutableStateOf<FilmPresentation.Actor?>(null) }
    val selected = remember(item) { mutableStateOf<AuraCatalog.Item?>(null) }
    val selectedId = remember(item) { mutableStateOf("") }
    val first = remember { FocusRequester() }
    val episodeFocus = remember { FocusRequester() }
    // Only series are flattened. Movies get an empty list, so seasons stay empty and
    // recommendations are shown instead.
    val sequence = remember(detail) { if (item.type == "series") EpisodeSequence.flatten(detail, item) else emptyList() }
    val seasons = remember(sequence) { sequence.map { it.season }.distinct() }
    // Opens on the season of the first episode with a saved position. Failing that it opens on the
    // first season, or "" when there are no episodes.
    val season = remember(sequence) { mutableStateOf(sequence.firstOrNull { library.position(it) > 0 }?.season ?: seasons.firstOrNull().orEmpty()) }
    // Episodes play in the full player with the series queued after them.
    val playEpisode: (AuraCatalog.Item, Boolean, List<AuraCatalog.Item>) -> Unit = { episode, fromStart, rest ->
        full.value = true
        engine.play(episode, fromStart = fromStart, episodeSequence = rest)
    }
    // BACK closes the details, not a list of the page under them; D-pad moves stay inside them.
    NativeBackPriority()
    Box(Modifier.fillMaxSize().background(Ink).focusProperties { onExit = { if (requestedFocusDirection != FocusDirection.Enter) cancelFocusChange() } }.focusGroup()) {
        AsyncImage(FilmPresentation.backdrop(detail, item.art), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.3f)
        Row(Modifier.fillMaxSize().padding(36.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Poster(item.art, item.title, null, 0.667f, 10, Modifier.width(180.dp), titleFallback = true)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TitleArtwork(detail, item.title, 28, Modifier.fillMaxWidth().height(72.dp), item, repo)
                Txt(FilmPresentation.metadata(detail).joinToString(" · "), 13, Muted)
                Txt(FilmPresentation.plot(detail).ifBlank { message.value }, 14, maxLines = 5)
                // The selected episode when it is in the sequence, otherwise the first one with a
                // saved position. It is null for movies and for unstarted series, and then play
                // falls back to playTitle.
                val resume = sequence.firstOrNull { it.id == selected.value?.id } ?: sequence.firstOrNull { library.position(it) > 0 }
                // A position above zero turns the label into "Continuar viendo".
                val position = library.position(resume ?: item)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Remembered per item, resume and sequence, so the chip keeps the same click
                    // handler across recompositions.
                    val play = remember(item, resume, sequence) {
                        if (resume != null) DetailsSequencePlay(resume, playEpisode, sequence, selectedId) else { { playTitle(item) } }
                    }
                    Chip(if (position > 0) "Continuar viendo" else "Reproducir", modifier = Modifier.focusRequester(first), onClick = play)
                    Chip(if (library.favorite(item)) "Quitar de Favoritos" else "Añadir a Favoritos") { library.toggle(item) }
                    Chip(if (library.watched(item)) "Marcar como no visto" else "Marcar como visto") { library.markWatched(item, !library.watched(item)) }
                }
                val duration = library.duration(resume ?: item)
                // The bar needs both a saved position and a known duration; either one at zero
                // hides it.
                if (position > 0 && duration > 0) {
                    LinearProgressIndicator(remember(resume, item, duration) { DetailsProgress(library, resume ?: item, duration) }, Modifier.width(320.dp).height(3.dp), color = Gold)
                }
                // Titles without seasons, that is movies or series with no episodes, show
                // recommendations in a scrollable column.
                if (seasons.isEmpty()) Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) { TmdbRecommendations(repo, item, library, open) }
                if (seasons.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Txt("Temporadas", 15, bold = true)
                        seasons.forEach { s -> Chip("T$s", s == season.value) { season.value = s } }
                    }
                    val episodes = sequence.filter { it.season == season.value }
                    // Maps each episode id to its JSON object from detail.episodes[season]. A
                    // missing array gives an empty map. With duplicate ids, associateBy keeps the
                    // last object.
                    val info = remember(detail, season.value) {
                        val array = detail.optJSONObject("episodes")?.optJSONArray(season.value)
                        (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }.associateBy { it.optString("id") }
                    }
                    // Builds the row renderer once per composition. Its play callback reorders its
                    // arguments into playEpisode's order.
                    val row = AuraDetailsEpisodeItem(episodes, info, resume, episodeFocus, selected, { e, rest, fromStart -> playEpisode(e, fromStart, rest) }, sequence, FilmPresentation.backdrop(detail, item.art), season.value, library)
                    AuraLazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(episodes.size) { row(this, it) }
                    }
                }
            }
            // Recomputed only when the presentation changes.
            val cast = remember(detail) { FilmPresentation.cast(detail) }
            Column(Modifier.width(260.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The title's trailer plays in place of its backdrop while the player is closed.
                TrailerPreview(detail, item.art, library, Modifier.fillMaxWidth(), allowed = !full.value)
                if (cast.isNotEmpty()) {
                    Txt("Reparto", 16, bold = true)
                    val row = remember(cast) { DetailsItemContent(cast, actor) }
                    AuraLazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) { items(cast.size) { row(this, it) } }
                }
            }
        }
    }
    // Both closing and choosing a title clear the actor first, so the sheet is gone before a new
    // title opens.
    actor.value?.let { ActorTitles(it, repo, library, { actor.value = null }) { title -> actor.value = null; open(title) } }
    // Each new title records its play chip as focus.last and asks for focus. runCatching ignores
    // the failure if the chip is not attached yet.
    LaunchedEffect(item) { focus.last = first; runCatching { first.requestFocus() } }
}

/** OK on an actor of the cast: the catalog's titles of their TMDB filmography, over the details. */
@Composable
private fun ActorTitles(actor: FilmPresentation.Actor, repo: AuraRepository, library: AuraLibrary, close: () -> Unit, open: (AuraCatalog.Item) -> Unit) {
    val message = remember(actor) { mutableStateOf("Buscando sus títulos en tu lista…") }
    val titles by produceState(emptyList<AuraCatalog.Item>(), actor) {
        // On failure the exception's message replaces the searching text, and the list stays
        // empty.
        value = try { TmdbMetadata.availableForActor(repo, actor) } catch (e: CancellationException) { throw e } catch (e: Exception) { message.value = e.message.orEmpty(); emptyList() }
        // An empty result without an error says the actor has no titles in the list. A failure's
        // own message is left as it is.
        if (value.isEmpty() && message.value.startsWith("Buscando")) message.value = "No hay títulos de ${actor.name} en tu lista."
    }
    FeatureSheet(actor.name, close, scrim = true) {
        // The message shows until titles arrive, and then the shelf replaces it.
        if (titles.isEmpty()) Txt(message.value, 14) else Shelf(titles, "En tu lista", library, open)
    }
}

/** A filter chip of the search browser. */
@Composable
internal fun BrowserAction(label: String, selected: Boolean, onClick: () -> Unit) = Chip(label, selected, onClick = onClick)

/** A movie or series tile of a shelf: poster and title; focus previews, OK opens. */
@Composable
internal fun CatalogTile(repo: AuraRepository, item: AuraCatalog.Item, focusRequester: FocusRequester?, modifier: Modifier, open: () -> Unit, preview: () -> Unit) {
    // Drives the white border and the bold title; it is reset by each focus change.
    val focused = remember { mutableStateOf(false) }
    // Focus both marks the tile and calls preview, so moving across a shelf previews each title in
    // turn.
    Column(
        modifier.then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused.value = it.isFocused; if (it.isFocused) preview() }
            .clip(Round).border(2.dp, if (focused.value) Color.White else Color.Transparent, Round)
            .clickable(onClick = open).padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Posters use a 2:3 ratio; titleFallback is requested for art that cannot be shown.
        Poster(item.art, item.title, null, 0.667f, 8, Modifier.fillMaxWidth(), titleFallback = true)
        Txt(item.title, 11, bold = focused.value, maxLines = 2)
    }
}

/** A live channel tile of a shelf: its picture and name, a star when it is a favourite; focus previews, OK opens. */
@Composable
internal fun BrowserTile(item: AuraCatalog.Item, library: AuraLibrary, width: Dp, preview: () -> Unit, open: () -> Unit) {
    // Tracks focus for the border and the bold name, as CatalogTile does.
    val focused = remember { mutableStateOf(false) }
    Column(
        Modifier.width(width)
            .onFocusChanged { focused.value = it.isFocused; if (it.isFocused) preview() }
            .clip(Round).border(2.dp, if (focused.value) Color.White else Color.Transparent, Round)
            .clickable(onClick = open).padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Channel pictures use a 16:9 ratio, unlike the 2:3 posters of titles.
        Poster(item.art, item.title, null, 16f / 9f, 8, Modifier.fillMaxWidth(), titleFallback = true)
        // Favourites get a star before the name, checked on each recomposition.
        Txt((if (library.favorite(item)) "★ " else "") + item.title, 11, bold = focused.value, maxLines = 1)
    }
}
