/*
 * Draws one sport entry of a lazy list as a section, marked selected when its id equals ui.sport.
 * Its click handler is remembered per ui and sport.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ArenaItemContent(
    private val items: List<Map.Entry<String, String>>,
    private val ui: ArenaUiState,
    private val leagueCatalog: MutableState<List<ArenaLeague>>,
    private val snapshots: MutableState<List<ArenaSnapshot>>,
    private val showSignals: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    idx: Int,
  ) {
    // The entry key is the sport id checked against ui.sport, and the value is the shown label.
    val (sport, sportLabel) = items[idx]
    AuraSection(label = sportLabel, selected = ui.sport == sport, click = remember(ui, sport) { ArenaSportSelected(ui, sport, leagueCatalog, snapshots, showSignals) })
  }
}
