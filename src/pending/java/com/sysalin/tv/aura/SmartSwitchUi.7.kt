package com.sysalin.tv.aura

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun smartSwitchSetupContentLambda61_0_5_2_0_0(
    preview: SmartPreview,
    function: (SmartTarget) -> Unit,
    state: MutableState<AuraSession?>,
    state1: MutableState<AuraCatalog.Item?>,
    state2: MutableState<List<AuraCatalog.Item>>
) {
    val session = smartSwitchSetupContentLambda25(state)
    val item = smartSwitchSetupContentLambda40(state1)
    if (session != null && item != null) {
        preview.close(false)
        function(SmartTarget(session, item, smartSwitchSetupContentLambda5(state2)))
    }
}

private fun smartSwitchSetupContentLambda61_0_5_2_2_0(
    scope: CoroutineScope,
    state: MutableState<AuraSession?>,
    state1: MutableState<AuraCatalog.Item?>,
    state2: MutableState<Boolean>,
    function: () -> Unit,
    store: SmartSwitchStore,
    session: AuraSession,
    item: AuraCatalog.Item,
    state3: MutableState<List<AuraCatalog.Item>>
) {
    val session1 = smartSwitchSetupContentLambda25(state)
    val item1 = smartSwitchSetupContentLambda40(state1)
    if (session1 != null && item1 != null) {
        smartSwitchSetupContentLambda47(state2, true)
        scope.launch {
            smartSwitchSetupContent6_1_6_3_3_1_1(function, store, session, item, session1, item1, state3, state2)
        }
    }
}

// Watches the engine for failures, prepares an alternative signal and either switches to it
// automatically or offers it in a dialog.
@Composable
fun SmartSwitchHost(engine: AuraEngine, session: AuraSession, library: AuraLibrary, store: SmartSwitchStore, budget: SmartSwitchPolicy.Budget, secure: SecureLogin, switch: (SmartTarget) -> Unit) {
    val target = remember(engine) { mutableStateOf<SmartTarget?>(null) }
    val failureEpoch = remember(engine) { mutableLongStateOf(-1) }
    // Holds the latest callback so a new switch lambda does not restart the effect.
    val currentOnSwitch = rememberUpdatedState(switch)
    DisposableEffect(engine) { smartSwitchHostLambda7_0(engine, library, store, session, budget, this) }
    LaunchedEffect(engine, engine.failureEpoch, engine.generation) {
        // Each new failure epoch or generation drops any target still waiting in the dialog.
        smartSwitchHostLambda2(target, null)
        smartSwitchHostLambda5(failureEpoch, engine.failureEpoch)
        val item = engine.current ?: return@LaunchedEffect
        if (!engine.canSmartSwitch(smartSwitchHostLambda4(failureEpoch)) || !smartSwitchHostAllowed(library, store, session, budget, item)) return@LaunchedEffect
        engine.smartStatus = "AURA Smart Switch · Buscando señal alternativa…"
        try {
            // Any smart_cross value other than "yes" turns cross-searching off.
            val preparedTarget = store.prepare(session, item, secure, library.option("smart_cross", "yes") == "yes")
            // Checked again because the engine, session budget or policy may have changed while
            // prepare was suspended. With smart_mode "auto", the default, the target is applied at
            // once; any other value holds it for the dialog.
            if (engine.canSmartSwitch(smartSwitchHostLambda4(failureEpoch)) && smartSwitchHostAllowed(library, store, session, budget, item)) if (library.option("smart_mode", "auto") == "auto") smartSwitchHostApply(engine, store, session, budget, failureEpoch, library, target, currentOnSwitch, preparedTarget) else smartSwitchHostLambda2(target, preparedTarget)
        } catch (e: CancellationException) {
            // Cancellation must propagate so a restarted or disposed effect stops here; the
            // Exception branch below would otherwise catch it and show a failure message.
            throw e
        } catch (e: Exception) {
            // The message is shown only if the engine still accepts a switch for the recorded
            // failure epoch.
            if (engine.canSmartSwitch(smartSwitchHostLambda4(failureEpoch))) engine.smartStatus = "El respaldo no está disponible. Reintenta o verifica sus accesos."
        } finally {
            // Only the "searching" status is cleared, so the failure message set above survives.
            if (engine.smartStatus.startsWith("AURA Smart Switch · Buscando")) engine.smartStatus = ""
        }
    }
    smartSwitchHostLambda1(target)?.let { current ->
        AuraAlertDialog(onDismissRequest = { smartSwitchHostLambda2(target, null) }, confirmButton = { Chip(text = "Cambiar señal", onClick = { smartSwitchHostLambda9_1_0_0(current, engine, store, session, budget, failureEpoch, library, target, currentOnSwitch) }) }, dismissButton = { Chip(text = "Ahora no", onClick = { smartSwitchHostLambda2(target, null) }) }, title = {
        }, text = { 
            Txt("Switch to " + current.item.title + " on " + AuraServices.name(current.session.service) + "?")
        })
    }
}
