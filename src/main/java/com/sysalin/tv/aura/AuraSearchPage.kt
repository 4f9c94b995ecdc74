/*
 * Serves the "Buscar" and "Mi lista" pages, which share one SearchUiState holding the query, the
 * kind, the highlighted tile and the grid's scroll position. On the search page, the query and the
 * kind feed a produceState that joins the per-type catalog rows with the titles kept in the
 * library, drops duplicates and hands the result to TileGrid. While the query is still too short,
 * the page shows trend shelves instead of the grid. The favourites page filters the library's
 * favourites by the same kind and can switch to a history picker. KindChips and TileGrid are
 * shared by both pages.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The kinds a search or the favourites can be narrowed to, with their chip labels. */
private val searchKinds = listOf("all" to "Todo", "live" to "Canales", "movies" to "Películas", "series" to "Series")

/**
 * "Buscar": one query across channels, movies and series. Every type's search catalog loads in
 * parallel while the page is open; the titles kept on this device are searched too.
 */
@Composable
internal fun AuraSearch(ui: SearchUiState, repo: AuraRepository, library: AuraLibrary, open: (AuraCatalog.Item) -> Unit) {
    val streams = remember { mutableStateOf<Map<String, AuraRepository.CatalogLoadState>>(emptyMap()) }
    val message = remember { mutableStateOf("") }
    // "all" is dropped, so this is ["live", "movies", "series"]; these are the keys under which
    // the search catalogs land in streams.
    val types = remember { searchKinds.drop(1).map { it.first } }
    // The message loader runs in a child coroutine, so it and the catalog loads run side by side
    // under the same effect.
    LaunchedEffect(repo) { launch { globalSearchMessageLaunchAll(types, repo, message) }; globalSearchLaunchAll(types, repo, streams) }
    // TMDB's trending of the day that the catalog has, a shelf a type: the saved shelves first, then the loaded rows as they arrive.
    val trends = remember { mutableStateOf<List<SearchTrendShelf>>(emptyList()) }
    LaunchedEffect(repo) {
        // Replaces any shelf of the same type and sorts by type, so "movies" always comes before
        // "series" whatever order they arrive in; a loaded shelf overwrites the cached one.
        val shelve = { type: String, rows: List<AuraCatalog.Item> -> trends.value = (trends.value.filter { it.type != type } + SearchTrendShelf(type, rows)).sortedBy { it.type } }
        // types.drop(1) is ["movies", "series"], so live channels get no trend shelf; an empty
        // cached list adds no shelf.
        types.drop(1).forEach { type -> repo.cachedSearchTrends(type, "day").takeIf { it.isNotEmpty() }?.let { shelve(type, it) } }
        types.drop(1).forEach { type -> launch { repo.loadSearchTrends(type, "day") { shelve(type, it) } } }
    }
    // Runs again whenever the query, the kind or the streams map changes, starting from an empty
    // list.
    val results by produceState(emptyList<AuraCatalog.Item>(), ui.query, ui.kind, streams.value) {
        val term = ui.query
        if (SearchTextPolicy.query(term).empty()) return@produceState run { value = emptyList() }
        // With kind "all" every loaded catalog is searched; with "movies", only streams["movies"].
        val catalogs = streams.value.filterKeys { ui.kind == "all" || it == ui.kind }.values.map { it.rows }
        // The three library lists can hold the same title more than once; the distinctBy below
        // keeps only the first of each "type:id".
        val local = (library.list("favorites") + library.list("history") + library.list("recent")).filter { ui.kind == "all" || it.type == ui.kind }
        value = globalSearchMatches(catalogs, repo, term, globalSearchFindLocal(local, term)).distinctBy { "${it.type}:${it.id}" }
    }
    LaunchedEffect(ui.query) { scrollSearchToTop(ui) }
    Column(Modifier.fillMaxSize().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AuraSearchField(ui.query, { ui.query = it }, "Buscar título o canal", Modifier.width(320.dp))
            KindChips(ui)
        }
        // The short-query prompt comes first, then the no-results text, and only then the loader's
        // message, which may be blank.
        val note = when {
            SearchTextPolicy.query(ui.query).empty() -> "Escribe al menos dos letras para empezar."
            results.isEmpty() -> "No hay resultados. Prueba con parte del nombre."
            else -> message.value
        }
        if (note.isNotBlank()) Txt(note, 13, Muted)
        // The trend shelves take the place of the grid only while the query is too short.
        if (SearchTextPolicy.query(ui.query).empty()) AuraLazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            items(trends.value.size) { index ->
                val shelf = trends.value[index]
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shelves exist only for "movies" and "series", so any shelf that is not
                    // series is movies.
                    Txt(if (shelf.type == "series") "Series en tendencia" else "Películas en tendencia", 20, bold = true)
                    AuraLazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The empty highlight callback means tapping a trend tile never changes
                        // ui.highlighted.
                        items(shelf.entries.size) { HomeCatalogShelfItem(shelf.entries, it, 132.dp, library, {}, open, repo) }
                    }
                }
            }
        } else TileGrid(ui, results, library, open, repo)
    }
}

/** "Mi lista": the favourites of the profile, narrowed by kind. */
@Composable
internal fun AuraFavorites(ui: SearchUiState, repo: AuraRepository, library: AuraLibrary, open: (AuraCatalog.Item) -> Unit, focusMemory: FocusMemory) {
    // The unfiltered list tells "no favourites at all" apart from "none of this kind" in the when
    // below.
    val all = library.list("favorites")
    val shown = all.filter { ui.kind == "all" || it.type == ui.kind }
    // This toggle lives in this composition rather than in ui, so it starts off again each time
    // the page is opened.
    val history = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { KindChips(ui); Chip("Historial", history.value) { history.value = !history.value } }
        // Leaves the rest of the Column, so the history picker, filtered by the same kind, fills
        // the remaining height in place of the grid.
        if (history.value) return@Column HistoryPicker(library.list("recent").filter { ui.kind == "all" || it.type == ui.kind }, library, open, Modifier.fillMaxWidth().weight(1f), focusMemory)
        when {
            all.isEmpty() -> { Txt("Todavía no guardaste favoritos.", 16, bold = true); Txt("Abre un título o canal y elige Mi lista.", 13, Muted) }
            shown.isEmpty() -> Txt("Todavía no hay favoritos en esta selección.", 13, Muted)
        }
        // The grid is drawn even when empty, below the note.
        TileGrid(ui, shown, library, open, repo)
    }
}

/** The kind chips; a change clears the highlight and goes back to the first tile. */
@Composable
private fun KindChips(ui: SearchUiState) {
    val scope = rememberCoroutineScope()
    searchKinds.forEach { (kind, label) ->
        Chip(label, ui.kind == kind) { ui.kind = kind; ui.highlighted = null; scope.launch { scrollSearchToTop(ui) } }
    }
}

/** Tiles of [rows] in a grid: channels as channel tiles, titles as posters with their options. */
@Composable
private fun TileGrid(ui: SearchUiState, rows: List<AuraCatalog.Item>, library: AuraLibrary, open: (AuraCatalog.Item) -> Unit, repo: AuraRepository) {
    // Keyed on ui so every tile keeps the same callback across recompositions.
    val highlight = remember(ui) { { item: AuraCatalog.Item -> ui.highlighted = item } }
    // Adaptive fits as many columns of at least 150dp as the width allows: (1000 + 10) / (150 +
    // 10) gives 6 columns on a 1000dp-wide grid.
    AuraLazyGrid(GridCells.Adaptive(150.dp), state = ui.scroll, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Uses the same "type:id" key as the search's deduplication, so each tile keeps its
        // identity when filtering changes the list.
        backItemsIndexed(rows, { _, item -> "${item.type}:${item.id}" }) { index, _ ->
            HomeCatalogShelfItem(rows, index, 140.dp, library, highlight, open, repo)
        }
    }
}
