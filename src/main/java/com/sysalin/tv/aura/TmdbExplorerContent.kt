/*
 * Holds every piece of explorer state as remembered Compose cells and hands them to
 * FeatureSheetContent, which draws them and writes back through them. Chips call start, which
 * publishes a new request. The request effect runs the query that matches the category chosen when
 * it began, then replaces or extends rows, items, more and page. A separate effect loads the
 * trailer of the highlighted row. The genre picker, the public details of an inspected row and the
 * upcoming movies sheet open on top of the explorer.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The TMDB explorer ("Explorar TMDB"): the states FeatureSheetContent draws, and the requests its
 * chips start. A request is a (mode, page, count) triple published by startTmdbExplorerContent;
 * "search" and "refresh" load page 1 of the current list, "more" appends the given page.
 * A linked row opens the catalog title; any other row opens its public title sheet.
 */
@Composable
internal fun TmdbExplorerContent(
    repo: AuraRepository,
    initialType: String,
    initialMode: String,
    seed: AuraCatalog.Item?,
    close: () -> Unit,
    open: (AuraCatalog.Item) -> Unit,
) {
    val context = LocalContext.current
    val library = remember(repo) { AuraLibrary(context, repo.session) }
    val category = remember { mutableStateOf(initialMode) }
    val mediaType = remember { mutableStateOf(initialType) }
    val filtersExpanded = remember { mutableStateOf(true) }
    // A pair of (TMDB genre id, label). An empty id stands for no genre filter and is what
    // DiscoverFilters receives by default.
    val genre = remember { mutableStateOf("" to "Todos los géneros") }
    val genreMenu = remember { mutableStateOf(false) }
    val genres = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val year = remember { mutableStateOf("") }
    val duration = remember { mutableStateOf("any") }
    val language = remember { mutableStateOf("") }
    val minRating = remember { mutableIntStateOf(0) }
    val sortOrder = remember { mutableStateOf("popular") }
    val actorQuery = remember { mutableStateOf("") }
    val person = remember { mutableStateOf<DiscoveryPerson?>(null) }
    val loading = remember { mutableStateOf(false) }
    val people = remember { mutableStateOf<List<DiscoveryPerson>>(emptyList()) }
    val items = remember { mutableStateOf<List<AuraCatalog.Item>>(emptyList()) }
    val searched = remember { mutableStateOf(false) }
    val more = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(1) }
    val error = remember { mutableStateOf("") }
    val partial = remember { mutableStateOf(false) }
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Only grows. Its value becomes the third element of each request, so pressing the same chip
    // twice still changes request and reruns the effect.
    val nonce = remember { mutableIntStateOf(0) }
    val request = remember { mutableStateOf<Triple<String, Int, Int>?>(null) }
    val showDetails = remember { mutableStateOf(false) }
    val selectedMedia = remember { mutableStateOf<JSONObject?>(null) }
    val trailerRetry = remember { mutableIntStateOf(0) }
    val inspected = remember { mutableStateOf<JSONObject?>(null) }
    val trailerData = remember { mutableStateOf<JSONObject?>(null) }
    val trailerError = remember { mutableStateOf(false) }
    val upcoming = remember { mutableStateOf(false) }
    // Identity object used to claim the trailer session for as long as this explorer is composed,
    // and passed down as the trailer owner.
    val owner = remember { Any() }
    val listState = rememberLazyListState()
    // Remembered without keys. That is enough because nonce and request are themselves remembered
    // cells that never get replaced.
    val start = remember { { mode: String, value: Int -> startTmdbExplorerContent(nonce, request, mode, value) } }
    // Closes the explorer before opening the title, so the catalog screen is not left underneath
    // it.
    val openItem = remember(close, open) { { item: AuraCatalog.Item -> close(); open(item) } }
    DisposableEffect(owner) {
        TrailerSessions.claim(owner)
        onDispose { TrailerSessions.release(owner) }
    }
    // A new list or kind starts over; the lists TMDB orders load at once.
    LaunchedEffect(category.value, mediaType.value) {
        rows.value = emptyList(); items.value = emptyList(); people.value = emptyList(); person.value = null
        more.value = false; searched.value = false; error.value = ""; page.intValue = 1
        // The "filters" and actor modes start nothing here and wait for the user to ask.
        if (category.value in listOf("day", "week", "recommendations")) start("search", 1)
        if (category.value == "filters") genres.value = try { repo.discovery.genres(mediaType.value) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
    }
    LaunchedEffect(request.value) {
        // The initial null request does nothing. The nonce in the third element is never read
        // here.
        val (mode, value) = request.value ?: return@LaunchedEffect
        // A request answers the list it was made for: one that ends after another list was chosen is dropped.
        val kind = category.value
        loading.value = true
        error.value = ""
        partial.value = false
        try {
            val discovery = repo.discovery
            val result = when (kind) {
                "day", "week" -> discovery.trending(category.value, mediaType.value, 1, mode == "refresh")
                "filters" -> discovery.discover(mediaType.value, DiscoverFilters(genre.value.first, year.value, duration.value, language.value, minRating.intValue, sortOrder.value), value)
                "recommendations" -> discovery.recommendations(checkNotNull(seed), value)
                else -> person.value?.let { discovery.actor(it.id) } ?: run {
                    people.value = discovery.people(actorQuery.value)
                    null
                }
            }
            if (result != null && kind == category.value) {
                // With "more", page 2 is appended to what is already shown, so 20 rows plus 20
                // becomes 40. Any other mode replaces the rows.
                rows.value = if (mode == "more") rows.value + result.publicRows else result.publicRows
                items.value = if (mode == "more") items.value + result.items else result.items
                more.value = result.more
                partial.value = result.partial
                // page records the last page that loaded successfully, which is the one a later
                // "more" builds on.
                page.intValue = value
                if (category.value == "filters") filtersExpanded.value = false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalArgumentException) {
            error.value = e.message ?: "No pudimos consultar TMDB o tu catálogo. Reintenta."
        } catch (e: Exception) {
            // Only IllegalStateException messages reach the user. Any other failure gets the
            // generic retry text.
            error.value = (e as? IllegalStateException)?.message ?: "No pudimos consultar TMDB o tu catálogo. Reintenta."
        } finally {
            loading.value = false
            // Marks the list as searched only if it is still the same list, so a dropped answer
            // does not show an empty result.
            searched.value = kind == category.value
        }
    }
    // The highlighted row's trailer, again on "Reintentar tráiler".
    LaunchedEffect(selectedMedia.value, trailerRetry.intValue) {
        val row = selectedMedia.value ?: return@LaunchedEffect
        // Cleared first so a new selection or a retry never shows the previous row's trailer or
        // error.
        trailerData.value = null
        trailerError.value = false
        try { trailerData.value = TmdbMetadata.publicTrailer(row) } catch (e: CancellationException) { throw e } catch (e: Exception) { trailerError.value = true }
    }
    // The heading is empty for the filters and actor modes.
    val listName = when (category.value) { "day" -> "Tendencias de hoy"; "week" -> "Top de la semana"; "recommendations" -> "Explorar recomendaciones"; else -> "" }
    FeatureSheet("Explorar TMDB", close) {
        Chip("Próximas películas", onClick = { upcoming.value = true })
        FeatureSheetContent(
            seed.takeIf { category.value == "recommendations" }, listName, category, mediaType, filtersExpanded, genre, genreMenu,
            year, duration, language, minRating, sortOrder, actorQuery, person, loading, people, items, searched, start, more, page,
            error, partial, rows, repo, openItem, listState, selectedMedia.value, showDetails, selectedMedia, trailerRetry, inspected,
            library, true, owner, trailerData, trailerError,
        )
    }
    if (genreMenu.value) {
        // Chosen ids come from the same list that is offered, so the lookup below finds the full
        // pair and the label is stored together with its id.
        ChoiceSheet("Género", listOf("" to "Todos los géneros") + genres.value, { genreMenu.value = false }) { id ->
            genre.value = (listOf("" to "Todos los géneros") + genres.value).first { it.first == id }
            genreMenu.value = false
        }
    }
    // Closing the details only clears inspected. Opening a title goes through openItem, which also
    // closes the explorer.
    inspected.value?.let { row -> PublicMovieDetails(repo, row, { inspected.value = null }, openItem) }
    if (upcoming.value) UpcomingMovies(repo, { upcoming.value = false }, openItem)
}
