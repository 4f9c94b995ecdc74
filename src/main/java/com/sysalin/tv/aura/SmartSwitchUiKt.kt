/*
 * Decides whether an automatic "smart" switch to an alternative route may happen, performs it, and
 * shows a dialog that tracks one support report. smartSwitchAllowed checks options, the stored
 * route and a rate budget. The host effect installs that check on the engine while the host is
 * shown. applySmartSwitch repeats the checks, adds the engine's failure epoch, takes from the
 * budget and then calls the latest switch callback. ReportConfirmation sends the report once per
 * request and turns the outcome into text.
 */
package com.sysalin.tv.aura

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

internal fun readSmartTarget(state: MutableState<SmartTarget?>) = state.value
internal fun readFailureEpoch(state: MutableLongState) = state.longValue

internal fun smartSwitchAllowed(
    library: AuraLibrary, store: SmartSwitchStore, session: AuraSession,
    budget: SmartSwitchPolicy.Budget, item: AuraCatalog.Item
): Boolean {
    // Both options default to "yes", so an unset option leaves the feature on.
    if (library.option("smart_enabled", "yes") != "yes") return false
    val route = store.route(session, item) ?: return false
    // A route that points to a different service also needs the smart_cross option.
    val crossService = route.optInt("target_service") != session.service
    if (crossService && library.option("smart_cross", "yes") != "yes") return false
    val source = SmartSwitchPolicy.endpoint(session.service, session.user, item)
    // The target key joins account, id and guard with colons, for example "acc:42:g1".
    val target = route.optString("target_account") + ":" + route.optString("target_id") + ":" +
        route.optString("target_guard")
    // elapsedRealtime is monotonic, so changes to the wall clock do not shift budget windows.
    return budget.allows(source, target, SystemClock.elapsedRealtime())
}

// Registers the smart switch check on the engine while the host is shown.
internal fun DisposableEffectScope.smartSwitchHostEffect(
    engine: AuraEngine, library: AuraLibrary, store: SmartSwitchStore,
    session: AuraSession, budget: SmartSwitchPolicy.Budget
): DisposableEffectResult {
    // The lambda captures these arguments when the effect runs, so a new session or budget takes
    // effect only after the effect runs again.
    engine.smartReady = { item: AuraCatalog.Item -> smartSwitchAllowed(library, store, session, budget, item) }
    return onDispose { engine.smartReady = null }
}

internal fun applySmartSwitch(
    engine: AuraEngine, store: SmartSwitchStore, session: AuraSession,
    budget: SmartSwitchPolicy.Budget, failureEpoch: MutableLongState, library: AuraLibrary,
    pending: MutableState<SmartTarget?>, onSwitch: State<(SmartTarget) -> Unit>, target: SmartTarget
) {
    // With no current item or no stored route this returns early and leaves pending unchanged.
    val current = engine.current ?: return
    val route = store.route(session, current) ?: return
    // The checks short-circuit: the target is checked against the route first, then the engine's
    // failure epoch, then the same gate that smartReady uses.
    val valid = SmartSwitchPolicy.target(route, target.session.service, target.session.user, target.item)
        && engine.canSmartSwitch(readFailureEpoch(failureEpoch))
        && smartSwitchAllowed(library, store, session, budget, current)
    // An invalid target is discarded so that it cannot be applied later.
    if (!valid) {
        setSmartTarget(pending, null)
        return
    }
    // take can still refuse. Unlike smartSwitchAllowed, both sides here are endpoint keys, and the
    // target side is built from the target's session and item.
    val accepted = budget.take(
        SmartSwitchPolicy.endpoint(session.service, session.user, current),
        SmartSwitchPolicy.endpoint(target.session.service, target.session.user, target.item),
        SystemClock.elapsedRealtime()
    )
    setSmartTarget(pending, null)
    // The callback is read from State at call time, so the newest lambda from recomposition is
    // used.
    if (accepted) readSmartSwitchAction(onSwitch).invoke(target)
    else engine.smartStatus = "No hay otra alternativa disponible en este intento."
}

@Composable
fun ReportConfirmation(request: ReportRequest, reports: SupportReports, close: () -> Unit) {
    // Both states are keyed on request, so a new request resets the result and the failure flag.
    val result = remember(request) { mutableStateOf<Boolean?>(null) }
    val failed = remember(request) { mutableStateOf(false) }
    LaunchedEffect(request) {
        try {
            setReportResult(result, reports.report(request.session, request.item, request.diagnostic))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setReportError(failed, true)
        }
    }
    // Order matters: success comes first, then a save error, then false (kept on the device), and
    // null means the send is still running.
    val status = when {
        readReportResult(result) == true -> "Reporte recibido"
        readReportError(failed) -> "No se pudo guardar"
        readReportResult(result) == false -> "Reporte pendiente de envío"
        else -> "Enviando reporte…"
    }
    val body = when {
        readReportResult(result) == true -> "Recibimos tu reporte. Nuestro equipo lo revisará en breve " +
            "para ayudarte a solucionar el problema. Gracias por tu paciencia."
        readReportError(failed) -> "No pudimos guardar tu reporte. Intenta nuevamente."
        readReportResult(result) == false -> "Tu reporte quedó guardado en este dispositivo. " +
            "Se reintentará el envío mientras AURA esté abierta."
        else -> "Estamos enviando tu reporte."
    }
    AuraAlertDialog(
        onDismissRequest = close,
        confirmButton = { Chip("Entendido", onClick = close) },
        title = { Txt(status, size = 21, bold = true) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Txt(body, size = 14)
                if (readReportResult(result) == true) {
                    Txt("— Equipo AURA", size = 12)
                }
            }
        }
    )
}

private fun readReportResult(state: MutableState<Boolean?>) = state.value
private fun readReportError(state: MutableState<Boolean>) = state.value

private fun setReportError(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setReportResult(state: MutableState<Boolean?>, v: Boolean) { state.value = v }
internal fun setSmartTarget(state: MutableState<SmartTarget?>, v: SmartTarget?) { state.value = v }
private fun readSmartSwitchAction(state: State<(SmartTarget) -> Unit>) = state.value
