/*
 * Loads each day's agenda in its own coroutine, with semaphore permits limiting how many run at
 * once, and merges each result into the shared snapshot list; it returns once every job has
 * finished.
 */
package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun CoroutineScope.loadArenaAgendas(
  days: List<String>,
  agendaLoads: Semaphore,
  context: Context,
  ui: ArenaUiState,
  reload: MutableIntState,
  snapshotsState: MutableState<List<ArenaSnapshot>>,
  errorState: MutableState<String?>,
) {
  days.map { cacheDay ->
    launch {
      try {
        // The third argument becomes true once reload has been raised above zero.
        val fresh = agendaLoads.withPermit { ArenaData.agenda(context, cacheDay, reload.intValue > 0, ui.sport) }
        // Keep only the latest snapshot per day.
        val merged = (snapshotsState.value + listOfNotNull(fresh))
          .groupBy { it.day }
          .values
          .map { it.last() }
        // Example: existing [A day1, B day2] plus fresh C for day1 groups into day1 [A, C] and
        // day2 [B], which gives [C, B].
        snapshotsState.value = merged
      } catch (error: CancellationException) {
        // Rethrown so that cancelling stops the job instead of being shown as an error.
        throw error
      } catch (error: Exception) {
        errorState.value = error.message ?: "No pudimos actualizar la agenda."
      }
    }
  }.joinAll()
}
