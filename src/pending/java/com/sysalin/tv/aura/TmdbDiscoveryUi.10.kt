/*
 * Shows a sheet of upcoming movies fetched one page at a time from repo.discovery.upcoming. A
 * fixed text column on the left explains the release criteria, and a selectable list on the right
 * shows the results. Compose state holds the last result, an error text, the page number and the
 * selected row. The LaunchedEffect fetches again whenever the page or the selected row changes.
 * Picking a row opens PublicMovieDetails on top of the sheet.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * close dismisses the sheet; open is only handed on to PublicMovieDetails.
 */
@Composable
fun UpcomingMovies(repo: AuraRepository, close: () -> Unit, open: (AuraCatalog.Item) -> Unit) {
    // Null means no page has arrived yet, which shows the spinner.
    var result by remember { mutableStateOf<DiscoveryResult?>(null) }
    // An empty string means no error; a non-empty one takes priority over any loaded data.
    var error by remember { mutableStateOf("") }
    var page by remember { mutableIntStateOf(1) }
    // When non-null, the detail overlay at the end of the function is shown.
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    // Indexes both data.items and data.details. It starts at 0, so the first row is highlighted
    // before any click.
    var selectedIndex by remember { mutableIntStateOf(0) }
    // Reloads the current page whenever the page or the selected row changes.
    LaunchedEffect(page, selectedIndex) {
        // Only the error is cleared here; result keeps the previous page until the new call
        // returns.
        error = ""
        try {
            result = repo.discovery.upcoming(page)
        } catch (cause: CancellationException) {
            // Rethrowing lets the coroutine stop when its keys change or it leaves composition, so
            // cancellation does not show the error text.
            throw cause
        } catch (e: Exception) {
            // The previous result is kept, but the error branch below hides it.
            error = "No pudimos consultar los próximos estrenos. Reintenta."
        }
    }
    FeatureSheet("Próximas películas", close) {
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(modifier = Modifier.width(330.dp)) {
                Text("Como definimos los lanzamientos", color = Color.White, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(10.dp))
                Text("Verás las películas con país de estreno confirmado por TMDB dentro de México, Estados Unidos, España o Reino Unido.", color = AuraMuted)
                Spacer(Modifier.height(16.dp))
                Surface(color = AuraGreen.copy(alpha = .10f), shape = RoundedCornerShape(18.dp)) {
                    Text("Fechas posteriores al día de hoy", modifier = Modifier.padding(12.dp), color = Color.White)
                }
            }
            // A local copy lets the null check smart-cast, since result is a delegated property.
            val data = result
            when {
                error.isNotEmpty() -> Text(error, color = Color.White)
                data == null -> Box(Modifier.weight(1f), contentAlignment = androidx.compose.ui.Alignment.Center) { CircularProgressIndicator() }
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Adding the index keeps keys unique even if two rows share catalogId and
                    // metaId.
                    itemsIndexed(data.items, { index, item -> index.toString() + ":" + item.catalogId + ":" + item.metaId }) { index, discovery ->
                        Surface(onClick = {
                            selectedIndex = index
                            selected = data.details.getJSONObject(index)
                        }, color = if (selectedIndex == index) AuraGreen else AuraCardAlt, contentColor = if (selectedIndex == index) AuraBackground else Color.White, shape = RoundedCornerShape(16.dp)) {
                            Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Shows a dash when there is no release date.
                                Text(discovery.releaseDate?.let { date -> monthShort(date) } ?: "—", fontWeight = FontWeight.Bold, modifier = Modifier.width(46.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(discovery.item.name)
                                    // details is read at the same index as items, so both lists
                                    // must line up. A missing production_countries array gives an
                                    // empty list and no line; ["MX","US"] shows as "MX · US".
                                    val countries = data.details.getJSONObject(index).optJSONArray("production_countries")?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
                                    if (countries.isNotEmpty()) {
                                        Text(countries.joinToString(" · "), color = if (selectedIndex == index) AuraBackground.copy(alpha = .8f) else AuraMuted)
                                    }
                                }
                            }
                        }
                    }
                    item {
                        // The trailing item holds the button only while the repository reports
                        // more pages.
                        if (data.hasMore) {
                            // Example: on page 1 with row 3 selected, a click sets row 0 and page
                            // 2, so the effect fetches page 2. The assignment replaces result with
                            // whatever that call returns.
                            Button(onClick = {
                                selectedIndex = 0
                                page++
                            }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = AuraButton, contentColor = AuraBackground, focusedContainerColor = AuraGreen, focusedContentColor = AuraBackground), shape = ButtonDefaults.shape(RoundedCornerShape(18.dp))) { Text("Cargar más estrenos") }
                        }
                    }
                }
            }
        }
    }
    // This is drawn after the sheet so it appears above it; its back action clears selected to
    // close it.
    selected?.let { PublicMovieDetails(repo, it, { selected = null }, open) }
}
