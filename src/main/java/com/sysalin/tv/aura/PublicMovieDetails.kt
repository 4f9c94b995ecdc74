/*
 * Shows a TMDB detail sheet for one public title, looks for matching catalog items and loads its
 * trailer. The match search runs with a 30-second limit. It reports its current step through stage
 * and its outcome or failure through note. The per-title state is keyed on row, so it starts fresh
 * when another row is shown. All of this state, together with the owner token, goes into
 * TmdbDiscoveryFeatureSheet, which draws the sheet body.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

@Composable
fun PublicMovieDetails(repository: AuraRepository, row: JSONObject, close: () -> Unit, open: (AuraCatalog.Item) -> Unit) {
    // Gives this composition its own identity to act as the token for TrailerSessions claim and
    // release.
    val owner = remember { Any() }
    val pageActive = LocalPageActive.current
    // When pageActive changes, the effect is disposed and run again. That releases the claim and
    // claims again only if the page is still active.
    DisposableEffect(pageActive) {
        if (pageActive) TrailerSessions.claim(owner)
        onDispose { TrailerSessions.release(owner) }
    }
    // Each holder is keyed on row, so showing a different row resets the matches, flags and
    // messages.
    val matches = remember(row) { mutableStateOf<List<AuraCatalog.Item>>(emptyList()) }
    val searching = remember(row) { mutableStateOf(false) }
    val note = remember(row) { mutableStateOf("") }
    val stage = remember(row) { mutableStateOf("") }
    val requested = remember(row) { mutableStateOf(true) }
    val searchAttempt = remember(row) { mutableIntStateOf(0) }
    val context = LocalContext.current
    val library = remember(repository) { AuraLibrary(context, repository.session) }
    // Bumping searchAttempt or toggling requested restarts the search, cancelling any run in
    // progress.
    LaunchedEffect(repository, row, repository.generation, searchAttempt.intValue, requested.value) {
        // When no search is requested, clear the busy flag and do no work.
        if (!requested.value) {
            searching.value = false
            return@LaunchedEffect
        }
        searching.value = true
        note.value = ""
        matches.value = emptyList()
        // publicMovieCandidates gets the stage holder, so the timeout and error messages name the
        // last step it reached.
        stage.value = "Revisando títulos ya cargados…"
        try {
            // Returns null after 30 000 ms, which tells a timeout apart from an empty result.
            val found = withTimeoutOrNull(30_000) { publicMovieCandidates(repository, row, stage) }
            if (found == null) {
                note.value = "The server timed out during ${stage.value}. Try again."
            } else {
                matches.value = found
                note.value = if (found.isEmpty()) "No encontramos coincidencias por ID, nombre y año. Puedes buscar el título manualmente en Películas o Series." else "Coincidencias para revisar: compara título y año. Puede haber diferencias de un año entre proveedor y TMDB."
            }
        } catch (error: Exception) {
            // Rethrowing lets a restart or leaving the screen cancel the search without showing an
            // error message.
            if (error is CancellationException) throw error
            note.value = when (error) {
                is SocketTimeoutException -> "El servidor no respondió a tiempo."
                is IOException -> "No se pudo cargar la lista del proveedor."
                is IllegalArgumentException -> "La ficha no tiene un identificador válido para buscar."
                else -> "No se pudo procesar la lista (${error.javaClass.simpleName})."
            } + " Etapa: ${stage.value} Puedes reintentar."
        } finally {
            // Runs on success, failure and cancellation alike, so the busy indicator always stops.
            searching.value = false
        }
    }
    val trailer = remember(row) { mutableStateOf<JSONObject?>(null) }
    val trailerError = remember(row) { mutableStateOf(false) }
    val trailerRetry = remember(row) { mutableIntStateOf(0) }
    // Changing trailerRetry fetches the trailer again, which allows a retry after an error.
    LaunchedEffect(row, trailerRetry.intValue) {
            // Clearing the flag first hides the old error while a retry is running.
            trailerError.value = false
            try { trailer.value = TmdbMetadata.publicTrailer(row) } catch (error: Exception) { if (error is CancellationException) throw error else trailerError.value = true }
        }
    FeatureSheet("Ficha TMDB", close, scrim = true, backdrop = true, backdropUrl = discoveryBackdrop(row), expandTitle = true, title = { PublicTitleArtwork(row, Modifier.fillMaxWidth().height(40.dp)) }) {
        TmdbDiscoveryFeatureSheet(row, library, owner, trailer, trailerError, trailerRetry, searching, requested, stage, searchAttempt, matches, note, open)
    }
}
