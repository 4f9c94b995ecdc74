/*
 * Loads one page of upcoming movies and shows it in a feature sheet whose body,
 * UpcomingMoviesContent, reads and writes the same result, error, page, selected and retry states.
 * A page change or retry bump reloads, and a selected row opens PublicMovieDetails on top.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** "Próximas películas": the sheet around UpcomingMoviesContent; a row opens its public title sheet. */
@Composable
fun UpcomingMovies(repo: AuraRepository, close: () -> Unit, open: (AuraCatalog.Item) -> Unit) {
    val result = remember { mutableStateOf<DiscoveryResult?>(null) }
    val error = remember { mutableStateOf("") }
    val page = remember { mutableIntStateOf(1) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val retry = remember { mutableIntStateOf(0) }
    // Bumping retry is the only way to reload the same page.
    LaunchedEffect(page.intValue, retry.intValue) {
        error.value = ""
        try {
            result.value = repo.discovery.upcoming(page.intValue)
        } catch (e: CancellationException) {
            // Rethrown so a page change or closing the sheet cancels the load instead of showing
            // the error.
            throw e
        } catch (e: Exception) {
            error.value = "No pudimos consultar los próximos estrenos. Reintenta."
        }
    }
    FeatureSheet("Próximas películas", close) {
        UpcomingMoviesContent(repo, open, result, error, page, selected, retry)
    }
    // Clearing selected closes the details and returns to the list.
    selected.value?.let { PublicMovieDetails(repo, it, { selected.value = null }, open) }
}
