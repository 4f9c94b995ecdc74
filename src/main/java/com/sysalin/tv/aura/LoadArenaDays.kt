/*
 * Reads each day's cached snapshot in parallel and merges every snapshot found into the shared
 * list, keeping one per day.
 */
package com.sysalin.tv.aura

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.loadArenaDays(
  days: List<String>,
  context: Context,
  ui: ArenaUiState,
  snapshotsState: MutableState<List<ArenaSnapshot>>,
) {
  days.map { cacheDay ->
    launch {
      // A day with no cached snapshot leaves the list unchanged.
      ArenaData.cached(context, cacheDay, ui.sport)?.let { cached ->
        // Keep only the latest snapshot per day.
        val merged = (snapshotsState.value + cached)
          .groupBy { it.day }
          .values
          .map { it.last() }
        snapshotsState.value = merged
      }
    }
  }.joinAll()
}
