/*
 * Shows a settings card with the device clock, the chosen city's weather, a city search and a
 * °C/°F choice. Both the search coroutine and the card share the same remembered MutableState
 * holders: query, choices, note and busy. The card fills them, and searchWeatherCities writes
 * results or an error note back into them. Two LaunchedEffect loops run alongside: one reloads the
 * weather whenever WeatherStore.revision changes, and one refreshes the clock.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Expects the caller to have set busy to true first. It always clears busy in finally, including
 * on error or cancellation, so the search chip accepts the next press. On success each run
 * replaces choices outright, and an empty result leaves a "not found" note.
 */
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
    // Cancellation is rethrown, so if the card leaves the composition the coroutine stops quietly
    // and is not reported as a lookup failure.
    throw cancelled
  } catch (_: Exception) {
    note.value = "No pudimos consultar las ciudades. Reintenta más tarde."
  } finally {
    busy.value = false
  }
}

/**
 * The "Hora y clima" card of Ajustes: the device's time with the chosen city's weather, the city
 * search and the unit. The reading is loaded again every 20 minutes while the card is shown, and
 * at once when the city or the unit changes (WeatherStore.revision).
 */
@Composable
fun WeatherSettings() {
  val context = LocalContext.current
  val revision = WeatherStore.revision
  val city = remember(revision) { WeatherStore.city(context) }
  val fahrenheit = remember(revision) { WeatherStore.fahrenheit(context) }
  // Starts from the cached reading, so a value can appear before the first load finishes.
  val reading = remember { mutableStateOf(WeatherStore.cached(context)) }
  val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
  val query = remember { mutableStateOf("") }
  val choices = remember { mutableStateOf(emptyList<WeatherCity>()) }
  val note = remember { mutableStateOf("") }
  val busy = remember { mutableStateOf(false) }
  val searchFocus = remember { FocusRequester() }
  val scope = rememberCoroutineScope()
  // Because this is keyed on revision, a city or unit change cancels the running loop and starts a
  // new one. The new loop loads at once and then waits 20 × 60 × 1000 = 1,200,000 ms between
  // loads.
  LaunchedEffect(revision) {
    while (true) {
      reading.value = WeatherStore.load(context)
      delay(20 * 60 * 1000L)
    }
  }
  LaunchedEffect(Unit) {
    while (true) {
      now.longValue = System.currentTimeMillis()
      // The clock ticks every 15 s, so the HH:mm shown can lag the real minute by at most about 15
      // s.
      delay(15_000)
    }
  }
  AuraSettingsCard("Hora y clima", Modifier.fillMaxWidth()) {
    Txt("La hora usa la zona horaria de tu dispositivo. El clima usa la ciudad elegida; no se solicita ubicación GPS.", 11, Muted)
    val time = SimpleDateFormat("HH:mm", Locale("es")).format(Date(now.longValue))
    // The weather suffix appears only when a city is chosen and a reading exists; otherwise only
    // the time is shown.
    val weather = reading.value?.takeIf { city != null }
      ?.let { " · ${it.city.name} · ${it.temperature(fahrenheit)} · ${WeatherLabels.description(it.code)}" }.orEmpty()
    Txt(time + weather, 16, bold = true)
    if (city == null) Txt("Elige tu ciudad", 12, Muted)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
      GlassTextField(
        query.value,
        { query.value = it; note.value = "" },
        Modifier.weight(1f),
        placeholder = { Txt("Buscar ciudad", 12, Muted) },
      )
      Chip("Buscar ciudad", modifier = Modifier.focusRequester(searchFocus)) {
        if (busy.value) return@Chip
        // The length is checked after trimming, so an entry like " a " counts as one letter and is
        // rejected.
        if (query.value.trim().length < 2) {
          note.value = "Escribe al menos dos letras del nombre."
        } else {
          busy.value = true
          note.value = ""
          scope.launch { searchWeatherCities(query, choices, note, busy) }
        }
      }
      Chip("°C", !fahrenheit) { WeatherStore.units(context, false) }
      Chip("°F", fahrenheit) { WeatherStore.units(context, true) }
    }
    choices.value.forEach { choice ->
      Chip(choice.name, choice.name == city?.name) {
        WeatherStore.select(context, choice)
        // The list goes away under the focused city, so focus goes back to the search first.
        runCatching { searchFocus.requestFocus() }
        choices.value = emptyList()
      }
    }
    if (note.value.isNotBlank()) Txt(note.value, 11, Muted)
    Txt("Clima: Open-Meteo · Datos actualizados en segundo plano cada 20 minutos.", 10, Muted)
  }
}
