package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ArenaItemContent(
    private val items: List<Map.Entry<String, String>>,
    private val ui: ArenaUiState,
    private val leagueCatalog: MutableState<ArenaLeagueCatalog?>,
    private val snapshots: MutableState<Map<String, EventSearch.Result?>>,
    private val showSignals: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    idx: Int,
  ) {
    // Destructures the entry into the sport key and its display label.
    val (sport, sportLabel) = items[idx]
    // The click action is remembered per ui and sport, so it is rebuilt only when either changes;
    // each entry's key is the sport and its value the label.
    AuraSection(label = sportLabel, active = ui.sport == sport, onClick = remember(ui, sport) { ArenaSportAction(ui, sport, leagueCatalog, snapshots, showSignals) })
  }
}
