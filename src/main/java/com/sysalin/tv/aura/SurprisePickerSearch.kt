/*
 * Chooses a movie, either at random or through surprisePickerFilter under an eight-second limit,
 * and publishes it through Compose state.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun surprisePickerSearch(repo: AuraRepository, genre: MutableState<String>, duration: MutableState<String>, mood: MutableState<String>, result: MutableState<AuraCatalog.Item?>, note: MutableState<String>, busy: MutableState<Boolean>) {
  try {
  val list = repo.items("movies")
  // With no filter chosen any movie will do; otherwise search with a time limit.
  val selected: AuraCatalog.Item? = if (genre.value == "Todos" && duration.value == "any" && mood.value == "Cualquiera") {
                list.randomOrNull()
            } else {
                withTimeoutOrNull(8_000L) { surprisePickerFilter(list, repo, genre, mood, duration) }
            }
  result.value = selected
  // An empty movie list or a timeout also leaves null here, so both show the no-match note.
  if (result.value == null) note.value = "No encontramos una coincidencia entre las películas verificadas. Prueba otros filtros."
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    note.value = "No pudimos consultar el catálogo. Reintenta."
  } finally {
    // Runs after success, failure or cancellation, so busy is reset on every path.
    busy.value = false
  }
}
