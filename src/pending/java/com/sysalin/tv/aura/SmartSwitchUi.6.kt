package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Feature sheet content: search, preview and confirm a backup signal for the channel that is playing.
@Composable
private fun ColumnScope.SmartSwitchFullSearch(
    scope: CoroutineScope,
    store: SmartSwitchStore,
    item: AuraCatalog.Item?,
    session: AuraSession,
    onDone: () -> Unit,
    onPlay: (AuraSession) -> Unit,
    mode: MutableIntState,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    retry: MutableIntState,
    selected: MutableState<AuraCatalog.Item?>,
    query: MutableState<String>,
    includeRelated: MutableState<Boolean>,
    searching: MutableState<Boolean>,
    candidates: MutableState<List<AuraCatalog.Item>?>,
    matches: MutableState<List<AuraCatalog.Item>>,
    preview: SmartPreview,
    visibleCount: MutableIntState,
    previewSession: MutableState<AuraSession?>,
    previewPair: MutableState<Pair<AuraCatalog.Item, AuraSession>?>,
    confirmed: MutableState<Boolean>,
    playingState: MutableState<Boolean>,
    requester: FocusRequester
) {
    // Without a playing item, only this prompt is shown.
    if (item == null) {
        Txt("Primero reproduce el canal que quieres proteger.", 14)
    } else {
        Txt(
            "Canal original: ${AuraServices.name(session.service)} · ${item.title}", 13, good = true
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The AURA chip counts as selected for both mode 1 and mode 3.
            Chip(
                "AURA",
                mode.intValue == 1 || mode.intValue == 3,
                enabled = !loading.value
            ) {
                // Service 3 keeps its own mode; every other service uses mode 1
                mode.intValue = if (session.service != 3) 1 else 3
            }
            // Every action chip is disabled while loading, so the mode cannot change during a
            // load.
            Chip("AURA PLUS", mode.intValue == 0, enabled = !loading.value) {
                mode.intValue = 0
            }
        }
        if (loading.value) AuraLoading()
        if (errorText.value.isNotBlank()) {
            Txt(errorText.value, 12)
            // The retry chip is disabled while loading, so a retry cannot be requested during a
            // load in progress.
            Chip("Reintentar", enabled = !loading.value) { retry.intValue++ }
        }
        if (selected.value == null) {
            AuraSearchField(
                query.value,
                { query.value = it },
                "Buscar la señal alternativa",
                Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(
                    if (includeRelated.value) "✓ Incluir carpetas relacionadas" else "Solo buscar por nombre",
                    includeRelated.value
                ) {
                    includeRelated.value = !includeRelated.value
                }
            }
            Txt(
                "Primero variantes del canal y país; después EPG y carpetas relacionadas. Comprueba la señal antes de confirmar.",
                10
            )
            if (searching.value) AuraLoading()
            else if (!loading.value && candidates.value != null && matches.value.isEmpty()) {
                Txt("No encontramos esa señal. Prueba otro nombre.", 11)
            }
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The list and the preview split the row about 52/48.
                AuraLazyColumn(
                    Modifier
                        .weight(.52f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    items(
                        matches.value.take(visibleCount.intValue),
                        key = { it.id }) { candidate ->
                        Chip(
                            candidate.title,
                            selected.value?.id == candidate.id,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // A new pick clears the old preview and confirmation first, so a
                            // confirmation given for another candidate can never enable saving for
                            // this one.
                            previewSession.value = null
                            confirmed.value = false
                            selected.value = candidate
                        }
                    }
                    // The list grows in steps of 60. For example, with 150 matches and 60 shown,
                    // the chip reads "90 remaining". Taps raise the count to 120 and then 180,
                    // which hides the chip.
                    if (matches.value.size > visibleCount.intValue) {
                        item {
                            Chip("Show more · ${matches.value.size - visibleCount.intValue} remaining") {
                                visibleCount.intValue = visibleCount.intValue + 60
                            }
                        }
                    }
                }
                SmartPreviewPane(
                    preview, session, item, selected.value, previewSession.value,
                    Modifier
                        .weight(.48f)
                        .fillMaxHeight()
                ) { previewPair.value = it }
            }
        } else {
            // The confirmation view scrolls because the 170 dp preview plus texts and buttons may
            // not fit the remaining height.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                SmartPreviewPane(
                    preview, session, item, selected.value, previewSession.value,
                    Modifier
                        .fillMaxWidth()
                        .height(170.dp)
                ) { previewPair.value = it }
                // The backup label passes the current mode value to AuraServices.name, the same
                // lookup the original-channel line applies to session.service.
                Txt(
                    "Respaldo: ${AuraServices.name(mode.intValue)} · ${selected.value!!.title}", 16,
                    good = true
                )
                Chip(
                    if (confirmed.value) "✓ Confirmado: misma señal, país y programación" else "Confirmo que es la misma señal, país y programación",
                    confirmed.value,
                    enabled = !loading.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(requester)
                ) {
                    confirmed.value = !confirmed.value
                }
                Txt("Pulsa OK para marcar o desmarcar la confirmación.", 11)
                Txt(
                    "No se aprueba una alternativa por nombre o guía EPG solamente.",
                    11
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip(
                        "Ver este canal",
                        enabled = !loading.value && previewSession.value != null
                    ) {
                        watchChannel(preview, onPlay, previewSession, selected, playingState)
                    }
                    Chip("Elegir otra señal", enabled = !loading.value) {
                        // This returns to the search list and drops the confirmation, so it must
                        // be given again.
                        selected.value = null; confirmed.value = false;
                    }
                    // Saving needs all three: an explicit confirmation, no load in progress, and a
                    // preview session for the selected signal.
                    Chip(
                        "Guardar como respaldo",
                        enabled = confirmed.value && !loading.value && previewSession.value != null
                    ) {
                        saveBackup(
                            scope,
                            previewSession,
                            selected,
                            loading,
                            onDone,
                            store,
                            session,
                            item,
                            errorText
                        )
                    }
                }
            }
        }
    }
}
