/*
 * Switches to the stored account for a service. The saved row is read on the IO dispatcher, and
 * the session's workspace is loaded unless the active one already matches. Playback, detail,
 * fullscreen, route and history are then reset before the new session is published. A missing row
 * opens the add-account flow instead, and other failures show a toast.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun openServiceSession(
    service: Int,
    workspaces: Map<Int, AccountWorkspace>,
    engine: AuraEngine,
    routeHistory: NavigationHistory,
    secure: SecureLogin,
    context: Context,
    addService: MutableIntState,
    adding: MutableState<Boolean>,
    detail: MutableState<AuraCatalog.Item?>,
    full: MutableState<Boolean>,
    route: MutableState<String>,
    mini: MutableState<Boolean>,
    sessionState: MutableState<AuraSession?>,
    listSwitchBusy: MutableState<Boolean>,
) {
    try {
        val row = withContext(Dispatchers.IO) { secure.loadAccountRow(service) }
        if (row == null) {
            // No stored account for this service: open the add-account flow instead
            addService.intValue = service
            adding.value = true
            return
        }
        // The row's own service id wins; the requested id is only used when that key is absent.
        val nextService = row.optInt("service", service)
        val nextUser = row.optString("user")
        val nextPassword = row.optString("password")
        val next = AuraSession(nextService, nextUser, nextPassword)
        val active = workspaces[service]
        // A missing workspace counts as a mismatch, so it is loaded too.
        if (active?.matches(next) != true) {
            withContext(Dispatchers.IO) { next.loadWorkspace() }
        }
        engine.stop()
        detail.value = null
        full.value = false
        route.value = "TV en vivo"
        routeHistory.clear()
        secure.select(next.service)
        mini.value = false
        sessionState.value = next
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a bad playlist.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Could not open the playlist. Check your credentials in Settings.", Toast.LENGTH_LONG).show()
    } finally {
        // Runs on every exit, including the early return for a missing row.
        listSwitchBusy.value = false
    }
}
