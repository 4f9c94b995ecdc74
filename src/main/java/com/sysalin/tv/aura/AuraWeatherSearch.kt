package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun searchWeatherCities(
  query: MutableState<String>,
  choices: MutableState<List<WeatherCity>>,
  note: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  try {
    choices.value = WeatherStore.search(query.value)
    if (choices.value.isEmpty()) {
      note.value = "No encontramos esa ciudad. Prueba con otro nombre."
    }
  } catch (cancelled: CancellationException) {
    // Rethrowing keeps coroutine cancellation from being shown as a failed city lookup.
    throw cancelled
  } catch (_: Exception) {
    note.value = "No pudimos consultar las ciudades. Reintenta más tarde."
  } finally {
    // Runs on success, error and cancellation alike.
    busy.value = false
  }
}
