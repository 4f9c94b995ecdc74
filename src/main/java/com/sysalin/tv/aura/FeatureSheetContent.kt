/*
 * Renders the explorer sheet from state holders that the caller owns. Chips and fields only write
 * into those holders, and each recomposition reads them back to decide what to draw. categoryState
 * (day, week, filters or actor) selects which pickers, buttons and messages appear. Searches leave
 * this function only through start, which gets a mode word and a page number. The loading, error,
 * partial, result and candidate states then choose between a spinner, messages, a person chooser
 * and the result list with its trailer column. PersonCandidateItem writes a chosen person into the
 * same state and restarts the search.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Content of the TMDB explorer feature sheet: mode and media type pickers, advanced
// filters, actor search, results and the trailer preview of the selected title.
@Composable

internal fun ColumnScope.FeatureSheetContent(

    seed: AuraCatalog.Item?,

    listName: String,

    categoryState: MutableState<String>,

    mediaTypeState: MutableState<String>,

    filtersExpandedState: MutableState<Boolean>,

    genreState: MutableState<Pair<String, String>>,

    genreMenuState: MutableState<Boolean>,

    yearState: MutableState<String>,

    durationState: MutableState<String>,

    languageState: MutableState<String>,

    minRatingState: MutableIntState,

    sortOrderState: MutableState<String>,

    actorQueryState: MutableState<String>,

    selectedPersonState: MutableState<DiscoveryPerson?>,

    loadingState: MutableState<Boolean>,

    personCandidatesState: MutableState<List<DiscoveryPerson>>,

    resultItemsState: MutableState<List<AuraCatalog.Item>>,

    searchedState: MutableState<Boolean>,

    start: (String, Int) -> Unit,

    hasMoreState: MutableState<Boolean>,

    pageCounterState: MutableIntState,

    errorMessageState: MutableState<String>,

    partialState: MutableState<Boolean>,

    publicRowsState: MutableState<List<JSONObject>>,

    repository: AuraRepository,

    onItemSelected: (AuraCatalog.Item) -> Unit,

    listState: LazyListState,

    selectedMedia: JSONObject?,

    showDetailsState: MutableState<Boolean>,

    selectedMediaState: MutableState<JSONObject?>,

    trailerRetryState: MutableIntState,

    inspectedState: MutableState<JSONObject?>,

    library: AuraLibrary,

    trailerEnabled: Boolean,

    trailerOwner: Any?,

    trailerDataState: MutableState<JSONObject?>,

    trailerErrorState: MutableState<Boolean>,

) {
        // The mode pickers are hidden while a recommendation seed is shown.
        if (seed == null) {
            // A chip is selected when categoryState equals its value. Tapping only writes the
            // value, so switching mode neither clears results nor starts a search until the action
            // chip below is used.
            AuraLazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) { items(listOf("day" to "Tendencias de hoy", "week" to "Top de la semana", "filters" to "Filtros avanzados", "actor" to "Por actor")) { (value,label)->Chip(label,categoryState.value==value,onClick={categoryState.value=value}) } }
            // Actor search has no media type choice, so the type chips are hidden.
            if (categoryState.value!="actor") Row(horizontalArrangement=Arrangement.spacedBy(8.dp)) { Chip("Películas",mediaTypeState.value=="movies",onClick={mediaTypeState.value="movies"}); Chip("Series",mediaTypeState.value=="series",onClick={mediaTypeState.value="series"}) }
        }
        // While this editor is open, the result row further down is not drawn, which lets the
        // editor take the remaining height.
        if (categoryState.value=="filters" && filtersExpandedState.value) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.Start){
            // This chip only raises genreMenuState, and no menu is drawn in this function. Its
            // label is the second element of the genre pair.
            Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){Chip("${genreState.value.second} ▾",onClick={genreMenuState.value=true})
                // The year keeps digits only, capped at four, so "19a99x5" becomes "1999".
                GlassTextField(yearState.value,{yearState.value=it.filter(Char::isDigit).take(4)},Modifier.width(130.dp),placeholder={Txt("Año",12)},singleLine=true)
            }
            // Duration is stored as one of the keys any, short, medium or long, not as minutes.
            // The minute ranges appear only in the labels.
            AuraLazyRow(horizontalArrangement=Arrangement.spacedBy(6.dp)){items(listOf("any" to "Cualquier duración","short" to "Menos de 90 min","medium" to "90–120 min","long" to "Más de 120 min")){(value,label)->Chip(label,durationState.value==value,onClick={durationState.value=value})}}
            // The hint follows the media type. It says that for series the duration chips mean
            // episode length, and that language means original language.
            Txt(if(mediaTypeState.value=="series")"Duración por episodio · Idioma original, no pista de audio" else "Idioma original de la película, no pista de audio",10)
            // An empty code stands for any language.
            AuraLazyRow(horizontalArrangement=Arrangement.spacedBy(6.dp)){items(listOf("" to "Todos los idiomas","es" to "Español","en" to "Inglés","pt" to "Portugués","fr" to "Francés","ko" to "Coreano","ja" to "Japonés","hi" to "Hindi")){(code,label)->Chip(label,languageState.value==code,onClick={languageState.value=code})}}
            AuraLazyRow(horizontalArrangement=Arrangement.spacedBy(6.dp)){
                // 0 means no minimum rating, while 6, 7 and 8 are lower bounds.
                items(listOf(0,6,7,8)){Chip(if(it==0)"Cualquier valoración" else "$it+",minRatingState.intValue==it,onClick={minRatingState.intValue=it})}
                // The sort order alternates between "popular" and "rating" on each tap.
                item{Chip(if(sortOrderState.value=="popular")"Orden: popularidad" else "Orden: mejor valoradas",onClick={sortOrderState.value=if(sortOrderState.value=="popular")"rating" else "popular"})}
            }
            }
        }
        // This function never collapses the editor, so once it is closed this chip is the way back
        // into it here.
        if (categoryState.value=="filters" && !filtersExpandedState.value) Chip("Editar filtros",onClick={filtersExpandedState.value=true})
        // Typing only updates actorQueryState. The lookup itself starts from the action chip
        // below.
        if (categoryState.value=="actor") {
            AuraSearchField(actorQueryState.value, { actorQueryState.value = it }, "Nombre del actor o actriz", Modifier.fillMaxWidth())
            // This heading appears only after a candidate is picked, since PersonCandidateItem is
            // what fills selectedPersonState.
            selectedPersonState.value?.let { person -> Txt("Available filmography for ${person.name}", 13, bold = true) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label is chosen in order: loading wins, then actor mode without a chosen person,
            // then the day and week lists, and anything else is a search. Tapping clears the
            // candidates and the searched flag before calling start at page 1. Day and week keep
            // their current results visible while refreshing, while other modes empty them first.
            // For example, in week mode the call is start("refresh", 1).
            Chip(
                if(loadingState.value) "Buscando…" else if(categoryState.value=="actor" && selectedPersonState.value==null) "Buscar actor" else if(categoryState.value in listOf("day","week")) "Refresh $listName" else "Buscar en mi lista",
                enabled = !loadingState.value,
                onClick={
                    personCandidatesState.value=emptyList()
                    if(categoryState.value !in listOf("day","week")) resultItemsState.value=emptyList()
                    searchedState.value=false
                    start(if(categoryState.value in listOf("day","week")) "refresh" else "search", 1)
                }
            )
            // Only the filters mode pages manually; actor, day and week results never show this
            // button. The next page is the counter plus one, and the button is disabled once the
            // counter reaches 500, so the last page requested is 500.
            if(hasMoreState.value && categoryState.value!="actor" && categoryState.value!="day" && categoryState.value!="week") Chip("Más resultados",enabled = !loadingState.value && pageCounterState.intValue<500,onClick={start("more", pageCounterState.intValue+1)})
        }
        // The spinner has no else branch, so it is drawn on top of whatever results or messages
        // are already shown.
        if (loadingState.value) AuraLoading()
        if (errorMessageState.value.isNotBlank()) {
            // Any non-blank message is shown as is. A non-empty message also suppresses the
            // empty-state text below.
            Txt(errorMessageState.value,12)
        }
        // This note does not depend on results or errors, so it can sit above a full result list.
        if (partialState.value) Txt("Consulta parcial: algunas coincidencias no pudieron verificarse. Puedes reintentar.",11)
        // The empty-state message requires a finished search with no results, matches, candidates
        // or error. For day and week, "has more" means later pages are still being scanned rather
        // than that nothing was found.
        if (searchedState.value && !loadingState.value && resultItemsState.value.isEmpty() && publicRowsState.value.isEmpty() && personCandidatesState.value.isEmpty() && errorMessageState.value.isEmpty()) Txt(if (categoryState.value in listOf("day","week")) { if (hasMoreState.value) "Buscando coincidencias en las siguientes páginas…" else "No more verified matches in $listName." } else "No encontramos coincidencias verificadas en los resultados consultados. Prueba otros filtros o Más resultados.",12)
        // Candidates appear only until one person is chosen. Choosing one clears the list and this
        // branch gives way to the results.
        if (personCandidatesState.value.isNotEmpty() && selectedPersonState.value == null) {
            Txt("Elige la persona correcta",13,bold=true)
            // Candidates are keyed by id so rows keep their identity when the list changes. Each
            // row gets the selection and candidate states plus start, so it commits the choice
            // itself.
            AuraLazyColumn(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(7.dp)){items(personCandidatesState.value,key={it.id}){p -> PersonCandidateItem(p, selectedPersonState, personCandidatesState, start)}}
        } else if (!(categoryState.value == "filters" && filtersExpandedState.value)) {
            // This row takes the rest of the sheet's height. The list shares its width with a
            // fixed 280 dp trailer column, drawn only while selectedMedia is non-null.
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), modifier = Modifier.weight(1f).fillMaxWidth()) {
                // restoreId is built as media_type:id, with media_type defaulting to movie, which
                // matches the row keys inside MetadataRows. For example, a selection with
                // media_type tv and id 42 gives "tv:42", and no selection gives an empty string.
                // Opening an item also hides the details. Highlighting a row stores it as selected
                // and bumps trailerRetryState, the same counter the retry chip increments.
                MetadataRows(
                    repository,
                    publicRowsState.value,
                    resultItemsState.value,
                    Modifier.weight(1f).fillMaxHeight(),
                    { item -> onItemSelected(item); showDetailsState.value = false },
                    listState,
                    selectedMediaState.value?.let { it.optString("media_type", "movie") + ":" + it.optString("id") } ?: "",
                    showDetailsState.value,
                    { selectedMediaState.value = it; trailerRetryState.intValue = trailerRetryState.intValue + 1 },
                    inspect = { inspectedState.value = it },
                )
                // The column reads the selectedMedia parameter, not the selectedMediaState that
                // the list writes, so it follows whatever value the caller passes in.
                selectedMedia?.let {
                    Column(Modifier.width(280.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        // Keying on type and id resets the preview's internal state whenever a
                        // different title is shown.
                        key(it.optString("media_type"), it.optLong("id")) {
                            // The fifth argument is true only when trailerEnabled is set, nothing
                            // is being inspected and LocalTrailerAllowed allows it. An inspect
                            // call from the list therefore turns it false.
                            TrailerPreview(
                                trailerDataState.value,
                                FilmPresentation.image(it.optString("backdrop_path")),
                                library,
                                Modifier.fillMaxWidth(),
                                trailerEnabled && inspectedState.value == null && LocalTrailerAllowed.current,
                                true,
                                trailerOwner,
                                true,
                                true,
                            )
                        }
                        // The order matters. An error wins, a null result means loading is still
                        // in progress, and only a loaded result with a blank trailer means none
                        // exists.
                        if (trailerErrorState.value) {
                            Txt("No se pudo cargar el tráiler.", 11)
                            // The retry chip only bumps trailerRetryState. It does not clear
                            // trailerErrorState or trailerDataState itself.
                            Chip("Reintentar tráiler", onClick = { trailerRetryState.intValue = trailerRetryState.intValue + 1 })
                        } else if (trailerDataState.value == null) {
                            Txt("Preparando tráiler…", 11)
                        } else if (MediaBranding.trailer(trailerDataState.value).isBlank()) {
                            Txt("Sin tráiler oficial disponible", 11)
                        }
                        Txt(it.optString("overview"), 11, maxLines = 2)
                    }
                }
            }
        }
        // The footer depends only on the category. Day and week get the list note with listName,
        // and every other mode gets the TMDB source note.
        Txt(if(categoryState.value in listOf("day","week")) "$listName · TMDB order · Scroll to load more · Refreshes every 15 minutes." else "Las fichas son de TMDB. Disponible en tu lista indica coincidencia verificada; las demás permiten consultar posibles coincidencias.",10)
}

/**
 * One tappable candidate row. The click sets the person before clearing the candidates, so by the
 * time start runs the parent already sees a selection and draws the results instead of the
 * chooser.
 */
@Composable
private fun PersonCandidateItem(
    person: DiscoveryPerson,
    selectedPersonState: MutableState<DiscoveryPerson?>,
    personCandidatesState: MutableState<List<DiscoveryPerson>>,
    start: (String, Int) -> Unit,
) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(AuraPalette.Surface).clickable{
        // Picking a person restarts the search at page 1 for that person.
        selectedPersonState.value = person; personCandidatesState.value = emptyList(); start("search", 1)
    }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        AuraImage(person.profile, person.name, Modifier.size(48.dp).clip(CircleShape))
        Column(Modifier.padding(start=10.dp)) { Txt(person.name,13,bold=true); Txt(person.knownFor,11) }
    }
}
