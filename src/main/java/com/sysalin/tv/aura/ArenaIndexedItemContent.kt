/*
 * Renders one signal row of a lazy list and, above it, a group header when the row's group differs
 * from the one before. The group label comes from the row's signal, its source's daily ids and
 * whether the signal is confirmed for the selected event. The previous label is worked out the
 * same way from the signalCandidates state. The row is marked confirmed and active from shared
 * state, and it gets remembered focus and tap handlers that write back into that state.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

internal class ArenaIndexedItemContent(
  private val items: List<ArenaSignal>,
  private val confirmations: ArenaConfirmations,
  private val selected: ArenaEvent,
  private val signalReturnFocus: FocusRequester,
  private val sources: MutableState<List<ArenaSource>>,
  private val signalCandidates: MutableState<List<ArenaSignal>>,
  private val playingSignal: MutableState<ArenaSignal?>,
  private val focusedSignalKey: MutableState<String?>,
  private val playingEvent: MutableState<String>,
  private val channelFullscreen: MutableState<Boolean>,
  private val playingDetails: MutableState<ArenaEvent>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    idx: Int,
  ) {
    val signal = items[idx]
    // Daily ids win over everything else. An unconfirmed signal that is not a team match gets the
    // EPG label when its kind is EPG and the country / events label otherwise. A signal that is
    // confirmed or a team match falls into the match group.
    val label = when {
        signal.source.dailyIds.contains(signal.channel.id) -> "Eventos de hoy"
        !confirmations.confirmed(selected, signal) && !signal.teamMatch ->
          if (signal.matchKind == EventSearch.Kind.EPG) "Programación del partido" else "Posibles señales · país / eventos"
        else -> "Coincidencias del partido"
      }
    // For idx 0, getOrNull(-1) yields null, so previousLabel is null and the first row always gets
    // a header.
    val previousSignal = signalCandidates.value.getOrNull(idx - 1)
    val previousLabel = if (previousSignal != null) {
          when {
        previousSignal.source.dailyIds.contains(previousSignal.channel.id) -> "Eventos de hoy"
        !confirmations.confirmed(selected, previousSignal) && !previousSignal.teamMatch ->
          if (previousSignal.matchKind == EventSearch.Kind.EPG) "Programación del partido" else "Posibles señales · país / eventos"
        else -> "Coincidencias del partido"
      }
        } else {
      null
    }
    // Group header only where the group differs from the previous candidate's
    if (label != previousLabel) Txt(label, 11, bold = true, modifier = Modifier.padding(vertical = 5.dp))
    // Only the playing row gets signalReturnFocus, so focus can return there. The handlers are
    // rebuilt when their remember keys change.
    ArenaSignalRow(signal = signal, confirmed = confirmations.confirmed(selected, signal), active = playingSignal.value?.key == signal.key, detailFocusRequester = if (playingSignal.value?.key == signal.key) signalReturnFocus else null, onFocus = remember(signal) { ArenaSignalToggle(signal = signal, focusedSignalKey = focusedSignalKey) }, onClick = remember(signal, selected, sources) { ArenaSignalPlayTap(signal = signal, selected = selected, playingSignal = playingSignal, playingEvent = playingEvent, fullscreen = channelFullscreen, sources = sources, playingDetails = playingDetails) })
  }
}
