package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Composition locals that hand the Smart Switch store and two callbacks down the UI tree.
internal val LocalSmartStore = staticCompositionLocalOf<SmartSwitchStore?> { null }

/** Provided by the host: invoked to report a problem. No-op by default. */
val LocalReportProblem = staticCompositionLocalOf<() -> Unit> { {} }

/** Provided by the host: invoked to set up Smart Switch. No-op by default. */
val LocalSmartSetup = staticCompositionLocalOf<() -> Unit> { {} }

// Part of a screen that shows the Smart Switch settings: the title, the
// mode chips, the cross-list switch and the backup status for a channel.
@Composable internal fun SmartSwitchSettings(session: AuraSession, library: AuraLibrary, store: SmartSwitchStore, item: AuraCatalog.Item?, setup: () -> Unit) {
    Column(Modifier.fillMaxWidth().glass().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Txt("AURA Smart Switch", 21, bold = true)
        Txt("Cambia a un respaldo confirmado si la señal falla tras intentar reconectarla.", 12)
        Row(verticalAlignment = Alignment.Top) {
            Txt("Activar AURA Smart Switch", modifier = Modifier.weight(1f))
            // An unset smart_enabled reads as "yes", so the feature starts on. Only the exact
            // string "yes" counts as on.
            Switch(checked = library.option("smart_enabled", "yes") == "yes", onCheckedChange = { library.setOption("smart_enabled", if (it) "yes" else "no") })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both chips read smart_mode with "auto" as the default, so an unset mode shows as
            // automatic. A stored value other than "auto" or "ask" leaves neither chip selected.
            Chip("Cambio automático", library.option("smart_mode", "auto") == "auto") { library.setOption("smart_mode", "auto") }
            Chip("Preguntarme antes", library.option("smart_mode", "auto") == "ask") { library.setOption("smart_mode", "ask") }
        }
        Row(verticalAlignment = Alignment.Top) {
            Txt("Usar la otra lista como respaldo", modifier = Modifier.weight(1f))
            // smart_cross follows the same rule: on when unset, off for any value other than
            // "yes".
            Switch(checked = library.option("smart_cross", "yes") == "yes", onCheckedChange = { library.setOption("smart_cross", if (it) "yes" else "no") })
        }
        if (item == null) {
            Txt("Abre un canal para configurar su respaldo.", 11)
        } else {
            Txt("Last channel: " + item.title, 12)
            // A null route means the channel has no confirmed backup.
            val route = store.route(session, item)
            Txt(route?.let { "Respaldo confirmado: " + it.optString("target_name") } ?: "Este canal no tiene un respaldo confirmado.", 11)
            Chip("Configurar respaldo de este canal", onClick = setup)
            // Removal is offered only when a route exists.
            if (route != null) Chip("Eliminar respaldo") { store.remove(session, item) }
        }
        Txt("Confirma la misma señal, país y programación. El cambio solo se ofrece si los accesos y la identidad del respaldo siguen vigentes.", 10)
    }
}

// Passes the chosen source item and its dependencies to the setup content.
@Composable

internal fun SmartSwitchSetup(
    source: AuraSession,
    item: AuraCatalog.Item?,
    secure: SecureLogin,
    store: SmartSwitchStore,
    repo: AuraRepository,
    sourceEngine: AuraEngine,
    watch: (SmartTarget) -> Unit,
    close: () -> Unit,
) {
    // Setup state is reset whenever the source, the item or its guard changes
    key(source, item?.id, item?.let { SmartSwitchPolicy.guard(it) }) {
        // Anything remembered inside this call is discarded and rebuilt on a key change; a null
        // item keys on null id and guard.
        SmartSwitchSetupContent(source, item, secure, store, repo, sourceEngine, watch, close)
    }
}

@Composable private fun SmartSwitchSetupContent(
    session: AuraSession,
    item: AuraCatalog.Item?,
    login: SecureLogin,
    store: SmartSwitchStore,
    repository: AuraRepository,
    engine: AuraEngine,
    onWatch: (SmartTarget) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val preview = remember(engine) { SmartPreview(context, engine) }
    val pendingPreview = remember { mutableStateOf<Pair<AuraSession, AuraCatalog.Item>?>(null) }
    val targetChannels = remember { mutableStateOf<List<AuraCatalog.Item>>(emptyList()) }

    // The preview is released on dispose after the observer is removed, so no resume can reach a
    // released preview.
    DisposableEffect(preview, lifecycle) {
        preview.begin()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    preview.resume()
                }
                Lifecycle.Event.ON_PAUSE -> preview.pause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        PreviewLifecycleDisposable(lifecycle, observer, preview)
    }
    LaunchedEffect(pendingPreview.value) {
        val request = pendingPreview.value ?: return@LaunchedEffect
        // A newer request restarts this effect within the delay, so only the last preview asked
        // for is shown.
        delay(300) // short debounce before the preview starts
        preview.show(request.first, request.second)
    }

    val related = remember { mutableStateOf(true) }
    val sourceCategory = remember { mutableStateOf("") }
    val sourceProgramme = remember { mutableStateOf("") }
    val programmeHints = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Keyed on session and item, so a new source resets the chosen service to its own.
    val serviceId = remember(session, item) { mutableIntStateOf(session.service) }
    val targetSession = remember { mutableStateOf<AuraSession?>(null) }
    val index = remember { mutableStateOf<ChannelSearchIndex?>(null) }
    val found = remember { mutableStateOf<List<AuraCatalog.Item>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf(item?.title ?: "") }
    val selected = remember { mutableStateOf<AuraCatalog.Item?>(null) }
    val confirmed = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val reloadKey = remember { mutableIntStateOf(0) }
    val visibleCount = remember { mutableIntStateOf(60) }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current

    // Once a channel is selected, hide the keyboard and, after two frames,
    // move focus to the confirmation actions.
    val confirmationActions = remember { FocusRequester() }
    LaunchedEffect(selected.value?.id) {
        if (selected.value == null) return@LaunchedEffect
        keyboard?.hide()
        // Waiting two frames lets the confirmation actions compose and lay out before focus is
        // requested; runCatching absorbs the failure if the requester is not yet attached.
        androidx.compose.runtime.withFrameNanos { }
        androidx.compose.runtime.withFrameNanos { }
        runCatching { confirmationActions.requestFocus() }
    }

    // Reloads the target channels whenever the service or the reload key changes.
    LaunchedEffect(serviceId.intValue, reloadKey.intValue) {
        // Everything from the previous target is cleared first so no stale channels or selection
        // survive a service switch, even when item is null.
        selected.value = null
        confirmed.value = false
        index.value = null
        found.value = emptyList()
        targetChannels.value = emptyList()
        targetSession.value = null
        message.value = ""
        if (item == null) return@LaunchedEffect
        busy.value = true
        try {
            // coroutineScope waits for any child work of the loader, so busy only clears after all
            // of it has finished or failed.
            coroutineScope {
                loadSmartSwitchSetupContent(store, session, login, repository, item, serviceId, sourceCategory, targetChannels, index, targetSession)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message.value = "No pudimos cargar esta lista. Guarda sus accesos activos en Administrar servicios y reintenta."
        } finally {
            busy.value = false
        }
    }

    LaunchedEffect(index.value, query.value, related.value, repository.generation) {
        found.value = emptyList()
        // Each new search starts again with the first 60 results visible.
        visibleCount.value = 60
        val idx = index.value ?: run {
            searching.value = false
            return@LaunchedEffect
        }
        searching.value = true
        try {
            // Any key change restarts this effect, so the delay drops intermediate keystrokes and
            // only the last query within 160 ms is matched.
            delay(160)
            // Epoch seconds, the unit passed to the EPG and hint lookups.
            val now = System.currentTimeMillis() / 1000
            val sourceEpg = item?.let { repository.cachedEpg(it) }.orEmpty()
            sourceProgramme.value = ChannelProgrammeHints.current(sourceEpg, now)
            // Programme hints only apply while the source's own service is chosen.
            programmeHints.value = if (serviceId.intValue == session.service) repository.cachedProgrammeHints(now) else emptyMap()
            // Matching runs on Dispatchers.Default so large channel lists do not block the UI
            // thread.
            found.value = withContext(Dispatchers.Default) {
                SmartSwitchSuggestionLoader(idx, item, query, sourceCategory, sourceProgramme, programmeHints, related)()
            }
        } finally {
            searching.value = false
        }
    }

    CompositionLocalProvider(LocalPageActive provides true) {
        SmartSwitchSetupPage(
            onClose = onClose,
            item = item,
            session = session,
            serviceId = serviceId,
            busy = busy,
            message = message,
            reloadKey = reloadKey,
            selected = selected,
            query = query,
            related = related,
            searching = searching,
            index = index,
            found = found,
            preview = preview,
            visibleCount = visibleCount,
            targetSession = targetSession,
            pendingPreview = pendingPreview,
            confirmed = confirmed,
            sourceProgramme = sourceProgramme,
            programmeHints = programmeHints,
            confirmationActions = confirmationActions,
            onWatch = onWatch,
            scope = scope,
            store = store,
            targetChannels = targetChannels
        )
    }
}

// Feature sheet content: search, preview and confirm a backup signal for the channel that is playing.
@Composable
private fun ColumnScope.SmartSwitchFullSearch(
    scope: CoroutineScope,
    store: SmartSwitchStore,
    item: AuraCatalog.Item?,
    session: AuraSession,
    onDone: () -> Unit,
    onPlay: (SmartTarget) -> Unit,
    serviceId: MutableIntState,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    retry: MutableIntState,
    selected: MutableState<AuraCatalog.Item?>,
    query: MutableState<String>,
    includeRelated: MutableState<Boolean>,
    searching: MutableState<Boolean>,
    candidates: MutableState<List<AuraCatalog.Item>>,
    matches: MutableState<List<AuraCatalog.Item>>,
    preview: SmartPreview,
    visibleCount: MutableIntState,
    previewSession: MutableState<AuraSession?>,
    previewPair: MutableState<Pair<AuraSession, AuraCatalog.Item>?>,
    confirmed: MutableState<Boolean>,
    targetChannels: MutableState<List<AuraCatalog.Item>>,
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
            // The AURA chip counts as selected for both service 1 and service 3.
            Chip(
                "AURA",
                serviceId.intValue == 1 || serviceId.intValue == 3,
                enabled = !loading.value
            ) {
                // Service 3 keeps its own id; every other service uses service 1
                serviceId.intValue = if (session.service != 3) 1 else 3
            }
            // Every action chip is disabled while loading, so the service cannot change during a
            // load.
            Chip("AURA PLUS", serviceId.intValue == 0, enabled = !loading.value) {
                serviceId.intValue = 0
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
            else if (!loading.value && candidates.value.isNotEmpty() && matches.value.isEmpty()) {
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
                // The backup label passes the current service id to AuraServices.name, the same
                // lookup the original-channel line applies to session.service.
                Txt(
                    "Respaldo: ${AuraServices.name(serviceId.intValue)} · ${selected.value!!.title}", 16,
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
                        watchSelectedBackup(preview, onPlay, previewSession, selected, targetChannels)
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
                        saveSelectedBackup(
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

private fun watchSelectedBackup(
    preview: SmartPreview,
    onPlay: (SmartTarget) -> Unit,
    previewSession: MutableState<AuraSession?>,
    selected: MutableState<AuraCatalog.Item?>,
    targetChannels: MutableState<List<AuraCatalog.Item>>
) {
    val session = readSession(previewSession)
    val item = readItem(selected)
    if (session != null && item != null) {
        preview.close(false)
        onPlay(SmartTarget(session, item, readChannels(targetChannels)))
    }
}

private fun saveSelectedBackup(
    scope: CoroutineScope,
    previewSession: MutableState<AuraSession?>,
    selected: MutableState<AuraCatalog.Item?>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
    store: SmartSwitchStore,
    session: AuraSession,
    item: AuraCatalog.Item,
    message: MutableState<String>
) {
    val targetSession = readSession(previewSession)
    val targetChannel = readItem(selected)
    if (targetSession != null && targetChannel != null) {
        setFlag(busy, true)
        scope.launch {
            SmartSwitchSaveRunner(onDone, store, session, item, targetSession, targetChannel, message, busy)()
        }
    }
}

// Watches the engine for failures, prepares an alternative signal and either switches to it
// automatically or offers it in a dialog.
@Composable
internal fun SmartSwitchHost(engine: AuraEngine, session: AuraSession, library: AuraLibrary, store: SmartSwitchStore, budget: SmartSwitchPolicy.Budget, secure: SecureLogin, switch: (SmartTarget) -> Unit) {
    val target = remember(engine) { mutableStateOf<SmartTarget?>(null) }
    val failureEpoch = remember(engine) { mutableLongStateOf(-1) }
    // Holds the latest callback so a new switch lambda does not restart the effect.
    val currentOnSwitch = rememberUpdatedState(switch)
    DisposableEffect(engine) { smartSwitchHostEffect(engine, library, store, session, budget) }
    LaunchedEffect(engine, engine.failureEpoch, engine.generation) {
        // Each new failure epoch or generation drops any target still waiting in the dialog.
        setSmartTarget(target, null)
        setEpoch(failureEpoch, engine.failureEpoch)
        val item = engine.current ?: return@LaunchedEffect
        if (!engine.canSmartSwitch(readFailureEpoch(failureEpoch)) || !smartSwitchAllowed(library, store, session, budget, item)) return@LaunchedEffect
        engine.smartStatus = "AURA Smart Switch · Buscando señal alternativa…"
        try {
            // Any smart_cross value other than "yes" turns cross-searching off.
            val preparedTarget = store.prepare(session, item, secure, library.option("smart_cross", "yes") == "yes")
            // Checked again because the engine, session budget or policy may have changed while
            // prepare was suspended. With smart_mode "auto", the default, the target is applied at
            // once; any other value holds it for the dialog.
            if (engine.canSmartSwitch(readFailureEpoch(failureEpoch)) && smartSwitchAllowed(library, store, session, budget, item)) if (library.option("smart_mode", "auto") == "auto") applySmartSwitch(engine, store, session, budget, failureEpoch, library, target, currentOnSwitch, preparedTarget) else setSmartTarget(target, preparedTarget)
        } catch (e: CancellationException) {
            // Cancellation must propagate so a restarted or disposed effect stops here; the
            // Exception branch below would otherwise catch it and show a failure message.
            throw e
        } catch (e: Exception) {
            // The message is shown only if the engine still accepts a switch for the recorded
            // failure epoch.
            if (engine.canSmartSwitch(readFailureEpoch(failureEpoch))) engine.smartStatus = "El respaldo no está disponible. Reintenta o verifica sus accesos."
        } finally {
            // Only the "searching" status is cleared, so the failure message set above survives.
            if (engine.smartStatus.startsWith("AURA Smart Switch · Buscando")) engine.smartStatus = ""
        }
    }
    readSmartTarget(target)?.let { current ->
        AuraAlertDialog(onDismissRequest = { setSmartTarget(target, null) }, confirmButton = { Chip(text = "Cambiar señal", onClick = { applySmartSwitch(engine, store, session, budget, failureEpoch, library, target, currentOnSwitch, current) }) }, dismissButton = { Chip(text = "Ahora no", onClick = { setSmartTarget(target, null) }) }, title = {
        }, text = { 
            Txt("Switch to " + current.item.title + " on " + AuraServices.name(current.session.service) + "?")
        })
    }
}

/**
 * Panel de vista previa en vivo: muestra la señal del motor de la vista previa, o un
 * aviso si todavía no hay ninguno, y el servicio y título que se están reproduciendo.
 */
@Composable
private fun SmartPreviewPane(
    preview: SmartPreview,
    source: AuraSession, item: AuraCatalog.Item,
    selected: AuraCatalog.Item?,
    target: AuraSession?,
    modifier: Modifier,
    request: (Pair<AuraSession, AuraCatalog.Item>) -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Pivotar entre el canal original y el de respaldo, en vivo.
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top) {
            // The lambda is remembered on request, source and item, so Chip receives the same
            // onClick across recompositions until one of those changes.
            Chip("Ver original", onClick =
                remember(request, source, item) { { request(source to item) } })
            if (selected != null && target != null)
                // Shown only when both a selected item and a target session exist, since the pair
                // needs both non-null.
                Chip("Ver respaldo", onClick =
                    remember(target, request, selected) { { request(target to selected) } })
        }
        // weight(1f) gives the video box whatever height the chips and caption leave.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val engine = preview.engine
            if (engine != null) {
                PlayerSurface(engine, false)
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Txt("Baja a un canal para ver su señal", 11)
                }
            }
        }
        // With no engine or no current item, the caption is left out entirely.
        preview.engine?.current?.let { now ->
            Txt("${AuraServices.name(preview.service)} · ${now.title}", 10,
                maxLines = 1)
        }
    }
}

private fun readSession(state: MutableState<AuraSession?>) = state.value
private fun readItem(state: MutableState<AuraCatalog.Item?>) = state.value
private fun readChannels(state: MutableState<List<AuraCatalog.Item>>) = state.value
private fun setFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setEpoch(state: MutableLongState, v: Long) { state.longValue = v }

/** The setup page: a sheet over the screen holding the search, preview and confirmation of a backup. */
@Composable
private fun SmartSwitchSetupPage(
    onClose: () -> Unit,
    item: AuraCatalog.Item?,
    session: AuraSession,
    serviceId: MutableIntState,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    reloadKey: MutableIntState,
    selected: MutableState<AuraCatalog.Item?>,
    query: MutableState<String>,
    related: MutableState<Boolean>,
    searching: MutableState<Boolean>,
    index: MutableState<ChannelSearchIndex?>,
    found: MutableState<List<AuraCatalog.Item>>,
    preview: SmartPreview,
    visibleCount: MutableIntState,
    targetSession: MutableState<AuraSession?>,
    pendingPreview: MutableState<Pair<AuraSession, AuraCatalog.Item>?>,
    confirmed: MutableState<Boolean>,
    sourceProgramme: MutableState<String>,
    programmeHints: MutableState<Map<String, String>>,
    confirmationActions: FocusRequester,
    onWatch: (SmartTarget) -> Unit,
    scope: CoroutineScope,
    store: SmartSwitchStore,
    targetChannels: MutableState<List<AuraCatalog.Item>>,
) = FeatureSheet("Comparar señal · AURA Smart Switch", onClose, true) {
    // The chosen backup's list: the loaded target session once a channel of it is picked.
    val previewSession = remember { mutableStateOf<AuraSession?>(null) }
    LaunchedEffect(targetSession.value, selected.value) { previewSession.value = targetSession.value?.takeIf { selected.value != null } }
    SmartSwitchFullSearch(
        scope, store, item, session, onClose, onWatch, serviceId, busy, message, reloadKey, selected, query, related,
        searching, targetChannels, found, preview, visibleCount, previewSession, pendingPreview, confirmed, targetChannels,
        confirmationActions,
    )
}
