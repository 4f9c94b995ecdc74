/*
 * Draws the body of a movie detail sheet from a TMDB-style JSON object into the caller's column,
 * with all mutable state held by the caller. It fetches nothing itself: it asks for a trailer
 * retry by incrementing trailerRetry, and asks for a search by setting searchRequested and
 * incrementing searchAttempt. It only displays trailerJson, searchActive, searchStatus and
 * searchResults. Three blocks stack vertically: the synopsis and trailer row, the search controls
 * row, and a list of candidates that fills the remaining height, where a click hands the item to
 * onSearchSelect.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import org.json.JSONObject

// Movie details sheet body: overview, rating row and trailer preview, the library search
// controls and the list of matching candidates.
@Composable
internal fun ColumnScope.TmdbDiscoveryFeatureSheet(
    movie: JSONObject,
    library: AuraLibrary,
    trailerOwner: Any?,
    trailerJson: MutableState<JSONObject?>,
    trailerFailed: MutableState<Boolean>,
    trailerRetry: MutableIntState,
    searchActive: MutableState<Boolean>,
    searchRequested: MutableState<Boolean>,
    searchStatus: MutableState<String>,
    searchAttempt: MutableIntState,
    searchResults: MutableState<List<AuraCatalog.Item>>,
    searchMessage: MutableState<String>,
    onSearchSelect: (AuraCatalog.Item) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // A missing key gives an empty string from optString, so both a missing and a blank
            // overview show the placeholder.
            Txt(movie.optString("overview").ifBlank { "Sin sinopsis disponible." }, 12, maxLines = 3)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TmdbBadge(true)
                // Keeps only the text before the first " · ", or the whole string if it has no
                // separator.
                Txt(FilmPresentation.rating(movie).substringBefore(" · "), 11, bold = true)
                // first_air_date is used only when the release_date key is absent, not when it is
                // empty. take(4) keeps the year, for example "2019-05-01" becomes "2019".
                Txt(movie.optString("release_date", movie.optString("first_air_date")).take(4), 10)
            }
            // Failure wins over the loading text, which shows only while trailerJson is still
            // null.
            if (trailerFailed.value) {
                Txt("No se pudo consultar el tráiler.", 10)
                // Changing the counter's value is the retry signal, so each press gives a new
                // value.
                Chip("Reintentar tráiler") { trailerRetry.value++ }
            } else if (trailerJson.value == null) {
                Txt("Buscando tráiler…", 10)
            }
        }
        // The preview appears only once trailer JSON exists. The positional boolean arguments are
        // passed as they stand.
        trailerJson.value?.let {
            TrailerPreview(it, FilmPresentation.image(movie.optString("backdrop_path")), library, Modifier.width(250.dp), LocalTrailerAllowed.current, true, trailerOwner, true)
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Chip(if (searchActive.value) "Cancelar búsqueda" else "Buscar en mi lista") {
            if (searchActive.value) {
                // Cancelling clears only searchRequested and sets the message. The label keeps
                // saying cancel until searchActive changes elsewhere.
                searchRequested.value = false
                searchMessage.value = "Búsqueda cancelada. Puedes reintentar."
            } else {
                searchRequested.value = true
                // The attempt counter changes on every start, so repeated searches for the same
                // movie still give distinct values.
                searchAttempt.value++
            }
        }
        Column(
            Modifier.weight(1f)
        ) {
            // Priority is progress, then the results hint, then the message. A stored message
            // stays hidden while results exist.
            if (searchActive.value) {
                Txt(searchStatus.value, 11, maxLines = 1)
                AuraLoading()
            } else if (searchResults.value.isNotEmpty()) {
                Txt("Selecciona el título correcto · Revisa nombre y año", 11, maxLines = 1)
            } else if (searchMessage.value.isNotBlank()) {
                Txt(searchMessage.value, 11, maxLines = 2)
            }
        }
    }

    // weight(1f) gives the list whatever height the rows above leave in the parent column.
    AuraLazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Keys join type and id, so equal ids of different types don't collide. Each type:id pair
        // must be unique in the results.
        items(searchResults.value, key = { item -> "${item.type}:${item.id}" }) { searchItem ->
            Button(
                onClick = { onSearchSelect(searchItem) },
                colors = ButtonDefaults.colors(
                    containerColor = Color(0xFF101010),
                    contentColor = TextPrimary,
                    focusedContainerColor = Color(0xFF171717),
                    focusedContentColor = Color.White
                ),
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(11.dp)),
                modifier = Modifier.fillMaxWidth().height(56.dp)
            ) {
                Row(Modifier.fillMaxSize().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Fixed 34×48 dp poster thumbnail with rounded corners.
                    AuraImage(searchItem.art, Modifier.size(width = 34.dp, height = 48.dp).clip(RoundedCornerShape(7.dp)))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(searchItem.title, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // details goes through cleanMeta before display, cut to one ellipsized
                        // line.
                        Text(cleanMeta(searchItem.details), color = TextMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
