/*
 * Shows a dialog for picking a league of the given sport and hands the picked ArenaLeague to
 * choose. Three pieces of state drive everything: group, country and query. The group and the
 * country pick what gets loaded through ArenaData.leagues. The query and the group filter the
 * loaded catalog or the country list in memory. A page counter caps how many rows are shown. Back
 * first steps out of a chosen country and only then closes the dialog.
 */
package com.sysalin.tv.aura

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException

@Composable fun ArenaLeaguePicker(sport: String, selected: String, close: () -> Unit, choose: (ArenaLeague) -> Unit) {
    // Soccer starts in the "america" region; other sports use "sport", which loads with a blank
    // country.
    var group by remember { mutableStateOf(if (sport == "Soccer") "america" else "sport") }
    var country by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var catalog by remember { mutableStateOf<List<ArenaLeague>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf("") }
    var loadAttempt by remember { mutableIntStateOf(0) }
    // Keyed on group, country and query, so every change of filter resets the page back to 40
    // rows.
    var visible by remember(group, country, query) { mutableIntStateOf(40) }
    val listState = rememberLazyListState()
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Waits one frame so the chip that carries the first requester is composed before focus is
        // asked for; runCatching keeps a failed request from throwing.
        withFrameNanos { }
        runCatching { first.requestFocus() }
    }
    // Runs again when the group or country changes, or when Reintentar bumps loadAttempt; it
    // clears the old catalog first so stale leagues never show under new filters.
    LaunchedEffect(group, country, loadAttempt) {
        catalog = emptyList()
        loadError = ""
        loading = false
        // Regions browsed by country load nothing until a country is picked
        if (group in listOf("america", "europe") && country.isBlank()) return@LaunchedEffect
        loading = true
        try {
            catalog = ArenaData.leagues(sport, country)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError = "No se pudo cargar la lista de ligas."
        } finally {
            loading = false
        }
    }
    LaunchedEffect(group, country, query) { listState.scrollToItem(0) }
    // A region group with no country chosen lists countries instead of leagues.
    val browseCountries = group in listOf("america", "europe") && country.isBlank()
    val countries = remember(group, query) {
        val q = EventSearch.norm(query)
        // The query is matched against both label variants of each country.
        LeagueBrowsePolicy.COUNTRIES.filter { it.region == group && (q.isBlank() || EventSearch.norm("${it.label(false)} ${it.label(true)}").contains(q)) }
            .sortedBy { it.label(false) }
    }
    val leagues = remember(catalog, group, query) {
        val q = EventSearch.norm(query)
        catalog
            .filter { group == "sport" || group in listOf("america", "europe") || LeagueBrowsePolicy.competition("${it.name} ${it.aliases}", group) }
            .filter { q.isBlank() || EventSearch.norm("${it.name} ${it.aliases}").contains(q) }
            .filter { LeagueBrowsePolicy.validId(it.id) }
            .distinctBy { it.id }
            .sortedBy { !EventSearch.norm(it.name).startsWith(EventSearch.norm(query)) }
    }
    val total = if (browseCountries) countries.size else leagues.size
    // limited is the number of rows actually rendered; the "Cargar más" row appears while it is
    // below total.
    val limited = LeagueBrowsePolicy.visibleCount(visible, total)
    // Shared by the dialog's dismiss and the BackHandler, so both step back the same way.
    fun back() { if (country.isNotBlank()) { country = ""; query = "" } else close() }
    AuraDialog({ back() }, DialogProperties(usePlatformDefaultWidth = false)) {
        BackHandler(onBack = { back() })
        Column(Modifier.width(640.dp).heightIn(max = 470.dp).background(Color(0xF20B1018), RoundedCornerShape(16.dp)).padding(17.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Txt("Ligas y competiciones", 22, bold = true)
            if (sport == "Soccer") AuraLazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                items(listOf("america" to "América", "europe" to "Europa", "america-cups" to "Copas americanas", "europe-cups" to "Copas europeas", "international" to "Internacionales", "friendlies" to "Amistosos")) { (id, label) ->
                    Chip(label, group == id, modifier = if (group == id) Modifier.focusRequester(first) else Modifier) { group = id; country = ""; query = "" }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                if (country.isNotBlank()) Chip("← Países") { country = ""; query = "" }
                // A blank id stands for all leagues, which is why this chip is highlighted when
                // selected is blank; without region chips it takes the first focus.
                Chip("Todas las ligas", selected.isBlank(), modifier = if (sport != "Soccer") Modifier.focusRequester(first) else Modifier) { choose(ArenaLeague("", "Todas las ligas", sport)) }
                Spacer(Modifier.weight(1f))
                Chip("Cerrar", onClick = close)
            }
            LeagueBrowsePolicy.COUNTRIES.firstOrNull { it.key == country }?.label(false)?.let { Txt(it, 15, bold = true) }
            AuraSearchField(query, { query = it }, if (browseCountries) "Buscar país" else "Buscar liga", Modifier.fillMaxWidth())
            if (loading) AuraLoading()
            if (loadError.isNotBlank()) {
                Txt(loadError, 12)
                Chip("Reintentar") { loadAttempt++ }
            }
            // Shown only once loading has finished without error, so an empty list during a load
            // is not reported as empty.
            if (!loading && loadError.isBlank() && total == 0) Txt("No hay ligas disponibles para esta selección.", 12)
            AuraLazyColumn(Modifier.weight(1f, false).heightIn(max = 230.dp), listState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (browseCountries) {
                    // The prefixes keep row keys apart from the "more" key and from each other.
                    items(countries.take(limited), key = { "country:${it.key}" }) { item ->
                        Chip(item.label(false)) { country = item.key; query = "" }
                    }
                } else {
                    items(leagues.take(limited), key = { "league:${it.id}" }) { league ->
                        Chip(league.name, league.id == selected) { choose(league) }
                    }
                }
                if (limited < total) item("more") {
                    // Adds another 40 rows; the count goes back to 40 when the filters change.
                    Chip("Cargar más", modifier = Modifier.fillMaxWidth()) { visible += 40 }
                }
            }
            // Shows the full filtered count, not just the rows on screen.
            Txt("TheSportsDB · $total · " + AuraLanguage.text("Disponibilidad según el proveedor"), 10)
        }
    }
}
