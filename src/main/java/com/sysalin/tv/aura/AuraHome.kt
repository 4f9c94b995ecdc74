/*
 * Builds the "Inicio" page: a "Sorpréndeme" chip, library and catalog shelves and a TMDB shelf,
 * plus the SurprisePicker sheet that finds one movie by genre, mood and duration. Movie and series
 * lists load once per repository into two states. The fresh and latest-series loaders turn those
 * states into shelves, and empty shelves are dropped. Tiles register themselves in
 * FocusMemory.catalog when focused, so focus can return to them after the details close.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * "Inicio": the "Sorpréndeme" entry (it takes [modifier], the top menu's way down), then the
 * shelves: continue watching, recently watched, the newest movies and series of the catalog, then TMDB's trending of the day.
 */
@Composable
internal fun AuraHome(repo: AuraRepository, library: AuraLibrary, open: (AuraCatalog.Item) -> Unit, modifier: Modifier = Modifier, focus: FocusMemory) {
    val movies = remember { mutableStateOf<List<AuraCatalog.Item>>(emptyList()) }
    val series = remember { mutableStateOf<List<AuraCatalog.Item>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val surprise = remember { mutableStateOf(false) }
    // Keyed on repo, so the catalog lists load once for each repository rather than on every
    // recomposition.
    LaunchedEffect(repo) { HomeAllTypesLoader(repo, movies, series, error).load(this) }
    // Rebuilt on each recomposition from the library and the loaded lists. "Continuar viendo"
    // keeps only history items with a saved position above zero.
    val shelves = listOf(
        "Continuar viendo" to library.list("history").filter { library.position(it) > 0 },
        "Recientes" to library.list("recent"),
        "AURA · Recién agregadas" to HomeFreshLoader(movies).load(),
        "AURA · Series para descubrir" to HomeLatestSeriesLoader(series).load(),
    ).filter { it.second.isNotEmpty() }
    AuraLazyColumn(Modifier.fillMaxSize().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Takes the caller's modifier, so the top menu can move focus down onto this chip.
                Chip("Sorpréndeme", modifier = modifier) { surprise.value = true }
                if (error.value.isNotBlank()) Txt(error.value, 13, Muted)
            }
        }
        items(shelves.size) { index ->
            val (title, rows) = shelves[index]
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Txt(title, 20, bold = true)
                AuraLazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keys by "type:id", for example "series:42", so a movie and a series that
                    // share an id stay distinct.
                    val key = ShelfItemsKey({ (it as AuraCatalog.Item).let { item -> "${item.type}:${item.id}" } }, rows)
                    items(rows.size, { key(it)!! }, ShelfItemsContentType({ (it as AuraCatalog.Item).type }, rows)) {
                        // The tile focused last takes focus back when the details it opened close, as a catalog's highlighted title does;
                        // focus that passes through a tile while the details cover the page (opening or closing them) does not count.
                        val tile = remember { FocusRequester() }
                        // Clears focus.catalog only while it still holds this tile, so a tile
                        // focused later keeps its entry.
                        DisposableEffect(tile) { onDispose { if (focus.catalog === tile) focus.catalog = null } }
                        // hasFocus also counts focus on the tile's children. While focus.suspended
                        // is set, passing focus does not register the tile.
                        Box(Modifier.focusRequester(tile).onFocusChanged { if (it.hasFocus && !focus.suspended) focus.catalog = tile }) {
                            HomeCatalogShelfItem(rows, it, 132.dp, library, {}, open, repo)
                        }
                    }
                }
            }
        }
        // TMDB's trending of the day always closes the list, after the shelves that are not empty.
        item { TmdbHomeShelf(repo, library, "day", open) }
    }
    // Closing the sheet resets the flag, so the next press opens a fresh picker.
    if (surprise.value) SurprisePicker(repo, library, open) { surprise.value = false }
}

private val surpriseGenres = listOf("Todos", "Acción", "Comedia", "Drama", "Terror", "Animación")
private val surpriseMoods = listOf("Cualquiera", "Adrenalina", "Emocionarme", "Reír")
/**
 * Each pair is the stored key and its label, so the duration state holds "any", "short", "medium"
 * or "long".
 */
private val surpriseDurations = listOf("any" to "Cualquier duración", "short" to "Menos de 90 min", "medium" to "90–120 min", "long" to "Más de 120 min")

/** "Sorpréndeme": genre, mood and duration chips, then one movie of the catalog that fits them. */
@Composable
internal fun SurprisePicker(repo: AuraRepository, library: AuraLibrary, open: (AuraCatalog.Item) -> Unit, close: () -> Unit) {
    val genre = remember { mutableStateOf("Todos") }
    val mood = remember { mutableStateOf("Cualquiera") }
    val duration = remember { mutableStateOf("any") }
    val result = remember { mutableStateOf<AuraCatalog.Item?>(null) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    FeatureSheet("Sorpréndeme", close) {
        Txt("Una película de tu catálogo, según lo que te apetezca.", 14, Muted)
        AuraLazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(surpriseGenres.size, contentType = SurprisePickerGenreItemsContentType(SurprisePickerGenreItemsDefault1, surpriseGenres)) { SurprisePickerGenreItem(surpriseGenres, genre)(this, it) }
        }
        AuraLazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(surpriseMoods.size) { SurprisePickerMoodItem(it, surpriseMoods, mood) }
        }
        AuraLazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(surpriseDurations.size) { SurprisePickerDurationItem(surpriseDurations, duration)(this, it) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Disabled while a search runs, so a second search cannot start on top of it.
            Chip("Elegir película", enabled = !busy.value) {
                busy.value = true
                // Clearing the previous pick and note first means an old result never shows beside
                // a new search.
                result.value = null
                note.value = ""
                // Runs in the composition's scope, so the search is cancelled if the sheet leaves.
                scope.launch { surprisePickerSearch(repo, genre, duration, mood, result, note, busy) }
            }
            // "Buscando…" takes precedence over the note while busy.
            if (busy.value) Txt("Buscando…", 13, Muted) else if (note.value.isNotBlank()) Txt(note.value, 13, Muted)
        }
        result.value?.let { item ->
            Column(Modifier.width(150.dp)) {
                // Closes the sheet before opening the title, so the details do not appear under
                // it.
                HomeCatalogShelfItem(listOf(item), 0, 150.dp, library, {}, { close(); open(it) }, repo)
            }
        }
    }
}
