package com.sysalin.tv.aura

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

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
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    val preview = remember(engine) { SmartPreview(context, engine) }
    val pendingPreview = remember { mutableStateOf<Pair<AuraSession, AuraCatalog.Item>?>(null) }
    val targetChannels = remember { mutableStateOf<List<AuraCatalog.Item>>(emptyList()) }

    // The preview is released on dispose after the observer is removed, so no resume can reach a
    // released preview.
    DisposableEffect(preview, lifecycleOwner) {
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
        lifecycleOwner.addObserver(observer)
        onDispose {
            lifecycleOwner.removeObserver(observer)
            preview.release()
        }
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
                loadSmartSwitchTargets(store, session, login, repository, item, serviceId, sourceCategory, targetChannels, index, targetSession)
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
            val sourceTitle = ChannelProgrammeHints.current(sourceEpg, now)
            sourceProgramme.value = sourceTitle
            // Programme hints only apply while the source's own service is chosen.
            programmeHints.value = if (serviceId.intValue == session.service) repository.cachedProgrammeHints(now) else emptyMap()
            // Matching runs on Dispatchers.Default so large channel lists do not block the UI
            // thread.
            found.value = withContext(Dispatchers.Default) {
                matchSmartSwitchChannels(idx, item, query, sourceCategory, sourceProgramme, programmeHints, related)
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
